package jeus.persistence.container;

import java.io.File;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import jeus.management.j2ee.DeploymentException;
import jeus.xml.binding.j2ee.Persistence;

/** The persistence units of one persistence.xml, by name. */
public class PersistenceUnits {
    private final File rootFile;
    private final Map<String, PersistenceUnit> units = new LinkedHashMap<>();

    /** @param rootFile the persistence unit root: the directory or jar whose META-INF holds persistence.xml */
    public PersistenceUnits(String puUri, File rootFile, Persistence descriptor) {
        this.rootFile = rootFile;
        for (Persistence.PersistenceUnit unit : descriptor.getPersistenceUnit()) {
            units.put(unit.getName(), new PersistenceUnit(unit.getName(), unit.getClazz()));
        }
    }

    public Collection<PersistenceUnit> getPersistenceUnitCollection() {
        return units.values();
    }

    /** @return null when there is no unit of that name */
    public PersistenceUnit getPersistenceUnit(String unitName) {
        return units.get(unitName);
    }

    public File getPersistenceUnitRootFile() {
        return rootFile;
    }

    /** Loads the managed classes of every unit. */
    public void load(ClassLoader loader) throws DeploymentException {
        for (PersistenceUnit unit : units.values()) {
            try {
                for (String className : unit.classNames) {
                    unit.managedClasses.add(loader.loadClass(className));
                }
            } catch (ClassNotFoundException e) {
                throw new DeploymentException(e);
            }
        }
    }

    public void close() {
        for (PersistenceUnit unit : units.values()) {
            unit.managedClasses.clear();
        }
    }
}
