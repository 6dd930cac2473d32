package com.pelvaro.client.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

/**
 * ImageView that fades in to the stop alpha on show() and back out to the start alpha on hide().
 * A hide() during the fade-in waits until the fade-in has finished.
 */
public class FadeableImage extends ImageView
{
	private float m_startAlpha = 0.0f;
	private float m_stopAlpha = 1.0f;
	private int m_transitionTime = 0;

	private boolean m_bFadingIn;
	private boolean m_bHidePending;
	// The running fade-in; an animation replaced by a later show() is ignored when it ends.
	private Animation m_fadeIn;

	public FadeableImage(Context context)
	{
		super(context);
	}

	public FadeableImage(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public FadeableImage(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void setStartAlpha(float alpha)
	{
		m_startAlpha = alpha;
	}

	public void setStopalpha(float alpha)
	{
		m_stopAlpha = alpha;
	}

	/**
	 * Duration of each fade in milliseconds.
	 */
	public void setTransitionTime(int millis)
	{
		m_transitionTime = millis;
	}

	public void show()
	{
		// A new show restarts the fade-in and drops a hide queued for the previous one.
		m_bHidePending = false;
		m_bFadingIn = true;
		setVisibility(View.VISIBLE);

		final AlphaAnimation fadeIn = new AlphaAnimation(m_startAlpha, m_stopAlpha);
		m_fadeIn = fadeIn;
		fadeIn.setDuration(m_transitionTime);
		fadeIn.setFillAfter(true);
		fadeIn.setAnimationListener(new Animation.AnimationListener()
		{
			public void onAnimationStart(Animation animation)
			{
			}

			public void onAnimationRepeat(Animation animation)
			{
			}

			public void onAnimationEnd(Animation animation)
			{
				if (animation != m_fadeIn)
				{
					return;
				}
				m_fadeIn = null;
				m_bFadingIn = false;
				if (m_bHidePending)
				{
					m_bHidePending = false;
					startFadeOut();
				}
			}
		});
		startAnimation(fadeIn);
	}

	public void hide()
	{
		if (m_bFadingIn)
		{
			m_bHidePending = true;
		}
		else
		{
			startFadeOut();
		}
	}

	private void startFadeOut()
	{
		AlphaAnimation fadeOut = new AlphaAnimation(m_stopAlpha, m_startAlpha);
		fadeOut.setDuration(m_transitionTime);
		fadeOut.setFillAfter(true);
		fadeOut.setAnimationListener(new Animation.AnimationListener()
		{
			public void onAnimationStart(Animation animation)
			{
			}

			public void onAnimationRepeat(Animation animation)
			{
			}

			public void onAnimationEnd(Animation animation)
			{
				// A show() that started meanwhile replaced this animation and keeps the image up.
				if (!m_bFadingIn)
				{
					setVisibility(View.INVISIBLE);
				}
			}
		});
		startAnimation(fadeOut);
	}
}
