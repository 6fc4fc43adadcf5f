// Replacement for the Java wrapper of the native libdmtx, which no registry serves: a decoded tag.
package org.libdmtx;

public class DMTXTag {

    public final String id;

    DMTXTag(String id) {
        this.id = id;
    }
}
