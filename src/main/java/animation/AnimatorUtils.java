/*
 * Static helpers that check, start or stop several Animatable objects at once and guard single
 * animators against null; the varargs methods visit items in the given order and do not skip null
 * entries.
 */
package animation;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.drawable.Animatable;

public abstract class AnimatorUtils {

	/**
	 * With no arguments the loop never runs and the result is false.
	 */
	public static boolean anyRunning(Animatable... animations) {
		for (Animatable animation : animations) {
			if (animation.isRunning()) {
				return true;
			}
		}
		return false;
	}

	public static boolean isAnimatorRunning(ValueAnimator anim) {
		return anim != null && anim.isRunning();
	}

	public static void stopAll(Animatable... animations) {
		for (Animatable animation : animations) {
			animation.stop();
		}
	}
	
	/**
	 * isStarted() is checked instead of isRunning(), so an animator that is already started,
	 * including one still waiting out a start delay, is left alone.
	 */
	public static void startIfNotStarted(Animator anim) {
		if (anim != null && !anim.isStarted()) {
			anim.start();
		}
	}

	public static void startAll(Animatable... animations) {
		for (Animatable animation : animations) {
			animation.start();
		}
	}

	public static boolean isAnimatorStarted(ValueAnimator anim) {
		return anim != null && anim.isStarted();
	}

}
