/*
 * Test-side binding of the IR code library stand-in: a Robolectric shadow of NativeIRCode whose two
 * native methods answer from stubs/standin/ir/IrCodeLibrary.java. robolectric.properties registers it
 * and lets Robolectric instrument com.ws.up.frame.devices.ir (its loadLibrary call then does nothing).
 */
package standin.ir;

import com.ws.up.frame.devices.ir.NativeIRCode;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeIRCode.class)
public class NativeIrShadow {
    @Implementation
    protected static byte[][] getCodes(int type) {
        return IrCodeLibrary.codes(type);
    }

    @Implementation
    protected static int[][] getIndexes(int type, int version) {
        return IrCodeLibrary.indexes(type, version);
    }
}
