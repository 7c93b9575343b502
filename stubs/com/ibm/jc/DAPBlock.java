// Stand-in for the JCOP CAP tools, not the real thing: the DAP algorithm numbers that CapFile.appendDapBlock takes.
package com.ibm.jc;

public class DAPBlock {

    /** Open Platform 2.0.1: the signature is over the load file data block itself. */
    public static int PK_DAP_ALG_201 = 1;
    /** Global Platform 2.1.1: the signature is over the SHA-1 hash of the load file data block. */
    public static int PK_DAP_ALG_211 = 2;
}
