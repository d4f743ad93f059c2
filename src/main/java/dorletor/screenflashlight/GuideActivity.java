/*
 * Shows the static Quick Settings setup guide layout; openGuideAddToQS in MainActivity opens it.
 */
package dorletor.screenflashlight;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class GuideActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
    }
}
