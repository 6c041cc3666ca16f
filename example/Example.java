// One short example of the library, run by example/run.sh against the HSM stand-in and the
// EBIP replacement from stubs/; it prints each result.
import cymevik.bmspin.BmsPin;
import cymevik.perihsm.PeriHsm;
import cymevik.softenc.SoftEnc;

public class Example {
	public static void main(String[] args) throws Exception {
		// This message is the MAC input for both GenMacHq and GenMac.
		byte[] message = "0200 6222020200012345 000000010000".getBytes();
		String card = "6222020200012345";

		PeriHsm.Init("example/hsm.conf", "example/ebip.conf");
		System.out.println("GenMacHq    " + PeriHsm.GenMacHq(message, "0001"));
		String branchPin = PeriHsm.GenPinHq("0001", card, "123456");
		System.out.println("GenPinHq    " + branchPin);
		// Each conversion starts from the previous call's target, so the PIN block goes branch
		// 0001, terminal 10000001, terminal 10000002, branch 0002.
		String terminalPin = PeriHsm.ConvPinB2T("0001", "10000001", branchPin);
		System.out.println("ConvPinB2T  " + terminalPin);
		terminalPin = PeriHsm.ConvPinT2T("10000001", "10000002", terminalPin);
		System.out.println("ConvPinT2T  " + terminalPin);
		branchPin = PeriHsm.ConvPinT2B("10000002", "0002", terminalPin);
		System.out.println("ConvPinT2B  " + branchPin);
		System.out.println("ConvPinB2P  " + PeriHsm.ConvPinB2P("0002", card, branchPin));
		System.out.println("GenPinPPK   " + PeriHsm.GenPinPPK("123456"));
		try {
			// A failed call throws; catching it here lets the rest of the example still run.
			PeriHsm.GenMacHq(message, "0009");
		} catch (Exception e) {
			System.out.println("GenMacHq    " + e.getMessage());
		}

		// example/demo.1.SYS holds the example's ZMK; the block is its PIN and MAC keys under it
		SoftEnc.Init("example/demo");
		// 48 hex digits: the PIN key, then the MAC key, each as 16 digits under the ZMK followed
		// by the first 8 digits of its check value.
		SoftEnc.WriteKeyFile("13B60D5657DB32F48B213F4825B014DFC96D073125FFD5FB");
		System.out.println("GenMac      " + SoftEnc.GenMac(message));

		String bmsPin = BmsPin.EncBmsPIN("123456", "branch-key-0001");
		System.out.println("EncBmsPIN   " + bmsPin);
		System.out.println("DecBmsPIN   " + BmsPin.DecBmsPIN(bmsPin, "branch-key-0001"));
	}
}
