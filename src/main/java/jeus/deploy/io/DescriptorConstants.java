/*
 * Entry paths inside a module archive that deployment code reads.
 */
package jeus.deploy.io;

public interface DescriptorConstants {
    String WEB_INF_LIB_DIR = "WEB-INF/lib";
    String META_INF_RESOURCES = "META-INF/resources";
}
