package jeus.service.archive;

/** The class loader of a deployed library; libraries are not deployed by this server yet. */
public abstract class LibraryClassLoader extends ClassLoader {
}
