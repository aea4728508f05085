/*
 * Base type whose state read and write hooks do nothing unless overridden.
 */
package app.freecell.screen;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Persistable {
    public void readState(DataInputStream in) {
    }

    public void writeState(DataOutputStream out) {
    }
}
