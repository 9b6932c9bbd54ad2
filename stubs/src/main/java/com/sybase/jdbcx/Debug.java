package com.sybase.jdbcx;

/** Stand-in for the Sybase jConnect debug interface. */
public interface Debug {
    void debug(boolean on, String classes);
}
