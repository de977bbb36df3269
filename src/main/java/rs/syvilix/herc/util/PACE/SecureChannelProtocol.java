/*
 * Lists the channel kinds with their one-byte ids; each PACE_CAM id is the plain PACE id plus
 * 0x20.
 */
package rs.syvilix.herc.util.PACE;

public enum SecureChannelProtocol {
	
	UNKNOWN(0xff),
	PACE_MRZ(0x01),
	PACE_CAN(0x02),
	PACE_PIN(0x03),
	PACE_PUK(0x04),
	PACE_ADMIN(0x08),
	PACE_CAM_MRZ(0x21),
	PACE_CAM_CAN(0x22),
	PACE_CAM_PIN(0x23),
	PACE_CAM_PUK(0x24),
	PACE_CAM_ADMIN(0x28),
	CHIP_AUTHENTICATION(0x20),
	BAC(0x10);
	  
	  private int id;

	  SecureChannelProtocol(int id){
	    this.id = id;
	  }

	  public int getId(){
	    return this.id;
	  }
	  
	  public static SecureChannelProtocol getFromId(byte id) {
		  
		   for(SecureChannelProtocol scp: SecureChannelProtocol.values()){
		        // A byte of 0xff sign-extends to −1 and matches no id, so it ends at the UNKNOWN
		        // fallback.
		        if(scp.getId() == id ){
		            return scp;
		        }
		    }
		    return UNKNOWN;
	  }

}
