package com.sybase.jdbc2.jdbc;

import com.sybase.jdbcx.Debug;

/** Stand-in for the Sybase jConnect driver class, which no registry serves: only its debug switch, which prints what it is asked. */
public class SybDriver {
    public final Debug getDebug() {
        return (on, classes) -> System.err.println("SybDriver debug " + on + " " + classes);
    }
}
