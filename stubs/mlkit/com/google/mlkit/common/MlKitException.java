// Stand-in for ML Kit (com.google.mlkit), whose detector is native Android code that cannot run on
// the JVM: only the members this library calls. See README.md, "Stand-ins".
package com.google.mlkit.common;

public class MlKitException extends Exception {
}
