package ice.protocols.jam;
// SKELETON: to be written
public class JamURLDecoder {
	public String decode(String s) { return s; }
}
