package jeus.servlet.util;

/** Takes back a pooled object that was lent out. */
public interface Rent<T> {
}
