package jeus.cdi.util;

/** The CDI bean archives of an application; modules are not scanned for CDI beans here yet. */
public class CDIArchiveInfo {
}
