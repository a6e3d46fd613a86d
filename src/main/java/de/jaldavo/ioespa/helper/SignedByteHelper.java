package de.jaldavo.ioespa.helper;

/**
 * Helps with signed bytes
 */
public final class SignedByteHelper {
	/**Byte mask to convert signed byte array to unsigned char*/
	public static final int SIGNED_BYTE_MASK = 0xFF;
	
	private SignedByteHelper() {
	}

	/**Converts signed byte array to unsigned Char and returns String*/
	public static String convert(byte[] buffer) {
		StringBuilder builder = new StringBuilder();
        for(byte b: buffer){
            // The mask keeps negative bytes in 0 to 255: (byte) -1 gives 0xFF = 255, not 0xFFFF. A
            // null buffer throws NullPointerException.
            char c = (char) (b & SIGNED_BYTE_MASK);
            builder.append(c);
        }

        return builder.toString();
	}
	
	/**Converts signed byte to unsigned Char*/
	public static char convert(byte b) {
        return (char) (b & SIGNED_BYTE_MASK);
	}
}
