/*
 * Shows the info layout; sendValidate, given a view, opens DisplayActivity in a new, cleared task
 * and then finishes this page.
 */
package com.melviren;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class PageInfo  extends Activity{

    /** Called when the activity is first created. */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_info);
    }

    public void sendValidate(View view){

        Intent i = new Intent(PageInfo.this, DisplayActivity.class);
        // Clearing the task removes this page from the back stack.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();


    }

}
