/*
 * Shows the import file screen by loading the activity_import_file layout on creation; it has no
 * other behavior.
 */
package com.elvalio.itelmobiledialer.ims;

import android.os.Bundle;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.util.BaseActivity;

public class ImportFileActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_file);
    }

}
