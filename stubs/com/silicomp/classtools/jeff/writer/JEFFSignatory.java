// Plain stand-in for the JEFF tools, not the real thing: the type of a JEFF file signer (JEFFWriter signs nothing).
package com.silicomp.classtools.jeff.writer;

public class JEFFSignatory {
}
