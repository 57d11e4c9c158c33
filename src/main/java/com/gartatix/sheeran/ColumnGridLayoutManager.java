/*
 * On large screens, raises the requested span count until column width comes closest to a
 * reference width derived from the screen. The requested count is kept in spanCount by
 * setSpanCount, and the computed count is applied through super.setSpanCount so the request is not
 * overwritten. Attaching stores a weak reference to the RecyclerView, and if that view has no
 * width yet, a one-shot global layout listener recomputes once it is laid out.
 */
package com.gartatix.sheeran;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

	protected WeakReference<RecyclerView> recyclerViewRef =
			new WeakReference<RecyclerView>( null );

	protected int spanCount;

	public ColumnGridLayoutManager( Context context, int spanCount ) {

		super( context, spanCount );
	}

	protected final int computeSpanCount( int spanCount ) {

		RecyclerView recyclerView = recyclerViewRef.get();
		if( recyclerView == null )
			return spanCount;

		// A width of zero means the view is not laid out yet, so the real count is deferred to the
		// listener.
		if( recyclerView.getWidth() == 0 ) {
			recyclerView.getViewTreeObserver()
					.addOnGlobalLayoutListener( new SpanUpdateListener( recyclerView ) );
			return spanCount;
		}

		final Context context = recyclerView.getContext();
		if( ScreenUtils.isLargeScreen( context ) ) {
			final int width = recyclerView.getWidth();
			// Try up to nine span counts from the requested one and keep the one
			// whose column width comes closest to the reference column width.
			final int scaledSize =
					ScreenUtils.getReferenceWidth( context ) / spanCount;
			// Example: reference width 1200 and spanCount 3 give scaledSize 400. For width 1800,
			// the column widths are 600, 450, 360 and 300, giving diffs 200, 50, 40 and 100, so
			// the loop stops and returns 5. An equal diff neither updates nor stops.
			int diff = Integer.MAX_VALUE;
			int oldDiff;
			int optimalSpanCount = spanCount;
			for( int i = 0 ; i < 9 ; ++i ) {
				oldDiff = diff;
				diff = Math.abs( width / ( spanCount + i ) - scaledSize );
				if( diff < oldDiff )
					optimalSpanCount = spanCount + i;
				else if( diff > oldDiff )
					break;
			}

			return optimalSpanCount;
		}

		return spanCount;
	}

	@Override
	public void onAttachedToWindow( RecyclerView recyclerView ) {

		super.onAttachedToWindow( recyclerView );

		recyclerViewRef = new WeakReference<RecyclerView>( recyclerView );

		super.setSpanCount( computeSpanCount( spanCount ) );
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		// Clears the reference so the detached view is not held, and computeSpanCount falls back
		// to the requested count.
		recyclerViewRef = new WeakReference<RecyclerView>( null );
	}

	@Override
	public void setSpanCount( int spanCount ) {

		super.setSpanCount( spanCount );

		this.spanCount = spanCount;
	}

	protected final class SpanUpdateListener
			implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public SpanUpdateListener( RecyclerView recyclerView ) {

			this.recyclerView = recyclerView;
		}

		@SuppressWarnings( "deprecation" )
		@Override
		public final void onGlobalLayout() {

			// The listener removes itself first, so it runs only once.
			if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN )
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener( this );
			else
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener( this );

			// The super call keeps spanCount as the given count, so a later run scales from it.
			ColumnGridLayoutManager.super.setSpanCount( computeSpanCount( spanCount ) );
		}

	}

}
