package com.zentatec.ngx;

/**
 * An offline map package installed in the library, as listed by
 * {@link SKMaps#getInstalledPackages()}.
 */
public class SKPackage {
}
