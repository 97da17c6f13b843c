package net.lanbera.magiccoin;

import android.app.Activity;
import android.os.Bundle;

public class MagicCoin extends Activity{
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The coin view fills the screen and runs its own animation.
        setContentView(new MovingCoin(this));
    }
    
}
