// Stand-in for ParallaxBackLayout's activity marker annotation
// (com.github.anzewei.parallaxbacklayout.ParallaxBack, not served by Maven Central).
// Kept at run time so ParallaxHelper can tell the marked activities apart; it carries no options
// because the app uses it bare.
package com.github.anzewei.parallaxbacklayout;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ParallaxBack {
}
