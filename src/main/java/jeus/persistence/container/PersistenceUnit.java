package jeus.persistence.container;

import java.util.ArrayList;
import java.util.List;

/** A persistence unit of a module's persistence.xml and its managed classes, loaded by the module's class loader. */
public class PersistenceUnit {
    final String name;
    final List<String> classNames;
    final List<Class<?>> managedClasses = new ArrayList<>();

    PersistenceUnit(String name, List<String> classNames) {
        this.name = name;
        this.classNames = classNames;
    }
}
