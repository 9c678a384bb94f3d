/*
 * Fills four read-only-looking text fields with the signed-in user's name, description, mobile and
 * email, loaded through a MobileUser instance for the id in the base class cache. onDestroy
 * releases that instance, and errors in either step are logged and shown in a message box.
 */
package activities;

import aloof.peddle.R;

import android.os.Bundle;
import android.widget.EditText;

import business.MobileUser;

import entities.EMobileUser;

import utilities.LogHelper;

public class UserProfileActivity extends ActivityBase {

	EditText txtName, txtDesc, txtMobile, txtEmail;
	MobileUser bal;	
	
	@Override
	public void onDestroy(){
		try{
			super.onDestroy();
			// bal stays null if onCreate failed before loadData ran.
			if(bal != null)
				bal.destroy();
		}catch(Exception ex){
			LogHelper.writeLog(ex);
	        showMessageBox(ex.getMessage());
		}
	}
	
	@Override
	public void onBackPressed() {            
        // Back uses the base class close instead of the double-press exit check.
        super.close();
    }
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState, R.layout.gen_user_profile_screen);		
			txtName = (EditText) findViewById(R.id.txtName);
			txtDesc = (EditText) findViewById(R.id.txtDesc);
			txtMobile = (EditText) findViewById(R.id.txtMobile);
			txtEmail = (EditText) findViewById(R.id.txtEmail);
			loadData();			
		}catch (Exception e) {
			LogHelper.writeLog(e);
			showMessageBox(e.getMessage());
		}
	}
	
	private void loadData() throws Exception{
		bal = new MobileUser(this);
		
		EMobileUser user = bal.getUser(cache.getUserId());
		
		txtName.setText(user.Name);
		txtDesc.setText(user.Desc);
		txtMobile.setText(user.Mobile);
		txtEmail.setText(user.Email);
	}
}
