// Stand-in for AppIntro's SlidePolicy (com.github.AppIntro:AppIntro 6.x).
package com.github.appintro;

public interface SlidePolicy {

    boolean isPolicyRespected();

    void onUserIllegallyRequestedNextPage();
}
