// Stand-in for AppIntro's AppIntroPageTransformerType (com.github.AppIntro:AppIntro 6.x).
package com.github.appintro;

import android.view.View;

public abstract class AppIntroPageTransformerType {

    abstract void transformPage(View page, float position);

    /**
     * Only Flow is defined in this stub, while AppIntro also has Fade, Zoom, SlideOver, Depth and
     * Parallax.
     */
    public static final class Flow extends AppIntroPageTransformerType {
        public static final Flow INSTANCE = new Flow();

        private Flow() {
        }

        @Override
        void transformPage(View page, float position) {
            page.setRotationY(position * -30f);
        }
    }
}
