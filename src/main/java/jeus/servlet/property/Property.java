package jeus.servlet.property;

/** A web engine setting. */
public class Property {
    public Object value;

    public Property(Object value) {
        this.value = value;
    }
}
