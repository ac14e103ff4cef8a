/*
 * Shows a splash or what's-new screen whose header, bullets and footer arrive as int-array extras,
 * together with a version string and flags. When "com.garvalio.update" is set, the history button
 * and its divider are hidden. onHistory starts this activity again with the update lists, the
 * update flag and skip-intro set, then finishes the current one.
 */
package com.garvalio.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.garvalio.common.AppSettings;
import com.garvalio.common.Edition;
import com.garvalio.common.ViewUtils;
import com.garvalio.LayoutIds;
import com.garvalio.ResourceIds;
import com.garvalio.views.SplashView;

public class SplashAct extends Activity {
    private String version;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        this.setContentView(LayoutIds.splash);
        Intent i = this.getIntent();
        int[] header = i.getIntArrayExtra("header");
        int[] bullets = i.getIntArrayExtra("bullets");
        int[] foot = i.getIntArrayExtra("footer");
        // Update mode hides the history button, so the history screen offers no way to open itself
        // again.
        boolean update = i.getBooleanExtra("com.garvalio.update", false);
        if (update) {
            ((Button)this.findViewById(ResourceIds.historyButton)).setVisibility(View.GONE);
            this.findViewById(ResourceIds.historyDivider).setVisibility(View.GONE);
        }

        this.findViewById(ResourceIds.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SplashAct.this.finish();
            }
        });
        ((ImageView)this.findViewById(ResourceIds.logoImage)).setImageResource(Edition.getIconRes(this));
        this.version = this.getIntent().getStringExtra("com.garvalio.version");
        SplashView splashView = (SplashView)this.findViewById(ResourceIds.splashView);
        splashView.setContent(this.version, header, bullets, foot, i.getBooleanExtra("com.garvalio.skip_intro", false), update);
        // The content is capped at the screen height minus 18 line heights; for example a 2000 px
        // screen with 50 px lines gives 1100 px.
        splashView.setMaxHeight(AppSettings.getInstance().getScreenHeight() - AppSettings.getInstance().getLineHeight() * 18);
    }

    public void onDone(View view) {
        this.finish();
    }

    public void onHistory(View view) {
        Intent i = new Intent(this, SplashAct.class);
        // Bullets are fetched with argument 0, and the footer is derived from that same array.
        int[] bullets = ViewUtils.getUpdateBullets(this, 0);
        i.putExtra("header", ViewUtils.getUpdateHeader(true));
        i.putExtra("bullets", bullets);
        i.putExtra("footer", ViewUtils.getUpdateFooter(bullets));
        i.putExtra("com.garvalio.update", true);
        i.putExtra("com.garvalio.skip_intro", true);
        i.putExtra("com.garvalio.version", this.version);
        i.putExtra("linkify", true);
        this.startActivity(i);
        // Finishing here means the back stack holds only the new copy of this screen.
        this.finish();
    }
}
