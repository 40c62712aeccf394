/*
 * A dialog button listener whose click just closes the dialog.
 */
package com.g.a;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener
{

	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		dialog.dismiss();
	}


}
