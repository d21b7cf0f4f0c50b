package pkg.plugin.exchange;

import java.io.Serializable;

/**
 * Mobile-signature user data that DlgSignQeyd keeps in sign_mel.dat.
 */
public class MelumatSign implements Serializable {
	private static final long serialVersionUID = 1L;
	public String telNo = "";
	public String userID = "";
	public String userPin = "";
}
