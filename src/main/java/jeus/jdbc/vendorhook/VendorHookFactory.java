package jeus.jdbc.vendorhook;

public class VendorHookFactory {
    /** The hook of a vendor (the vendor element of the data source). */
    public static VendorSpecificHook createHook(String vendor) {
        return new VendorSpecificHook();
    }
}
