package com.belribex.commons.refresh;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.belribex.template.SwipeTouchInterceptor;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class RefreshLayout extends SwipeTouchInterceptor {
   private static final String TAG2 = "RefreshLayout";
   private RecyclerView recyclerView;
   private RefreshLayout.OnLoadMoreListener onLoadMoreListener;
   private RefreshLayout.LoadingHelper loadingHelper;
   private int loadMoreViewBottomPadding;
   private boolean loading;
   private boolean loadMoreEnabled;
   private boolean loadMoreViewEnabled;
   private RecyclerView.OnScrollListener scrollListener;

   private static int dipToPx(Context context, float dpValue) {
      float scale = context.getResources().getDisplayMetrics().density;
      return (int)(dpValue * scale + 0.5F);
   }

   public RefreshLayout(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.loadMoreViewBottomPadding = dipToPx(this.getContext(), 32.0F);
      this.loading = false;
      this.loadMoreEnabled = true;
      this.loadMoreViewEnabled = true;
      this.scrollListener = new RecyclerView.OnScrollListener() {
         @Override
         public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
         }

         @Override
         public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            this.loadMoreIfNeeded();
         }

         private void loadMoreIfNeeded() {
            if(RefreshLayout.this.canLoadMore()) {
               RefreshLayout.this.setLoading(true);
               if(RefreshLayout.this.onLoadMoreListener != null) {
                  RefreshLayout.this.onLoadMoreListener.onLoadMore();
               }
            }

         }
      };
      this.loadingHelper = new RefreshLayout.LoadingHelper(context);
   }

   @Override
   protected void onFinishInflate() {
      super.onFinishInflate();
      if(this.recyclerView == null) {
         for(int i = 0; i < this.getChildCount(); ++i) {
            View child = this.getChildAt(i);
            if(child instanceof RecyclerView) {
               this.recyclerView = (RecyclerView)child;
               this.recyclerView.addOnScrollListener(this.scrollListener);
               return;
            }
         }

         View found = this.findRecyclerView(this);
         if(found instanceof RecyclerView) {
            this.recyclerView = (RecyclerView)found;
            this.recyclerView.addOnScrollListener(this.scrollListener);
            return;
         }
      }

   }

   private View findRecyclerView(ViewGroup viewGroup) {
      int count = viewGroup.getChildCount();

      for(int i = 0; i < count; ++i) {
         View child = viewGroup.getChildAt(i);
         if(child instanceof RecyclerView) {
            return child;
         }

         if(child instanceof ViewGroup) {
            View recyclerChild = this.findRecyclerView((ViewGroup)child);
            if(recyclerChild != null) {
               return recyclerChild;
            }
         }
      }

      return null;
   }

   public void setOnLoadMoreListener(RefreshLayout.OnLoadMoreListener onLoadMoreListener) {
      this.onLoadMoreListener = onLoadMoreListener;
   }

   public void setLoading(boolean loading) {
      this.loading = loading;
      if(this.loadMoreViewEnabled) {
         if(!loading) {
            if(this.loadingHelper != null && this.loadingHelper.circleView != null) {
               this.loadingHelper.hideLoading();
            }
         } else if(this.loadingHelper != null && this.loadingHelper.circleView != null) {
            if(this.loadingHelper.circleView.getParent() == null) {
               try {
                  this.addView(this.loadingHelper.circleView);
                  this.recycleVelocityTracker();
               } catch (Exception e) {
                  ;
               }
            }

            if(this.loadingHelper.circleView.getParent() != null) {
               this.loadingHelper.showLoading();
            }
         }

      }
   }

   public void setLoadMoreEnabled(boolean enable) {
      this.loadMoreEnabled = enable;
   }

   public void setLoadMoreViewEnable(boolean LoadMoreViewEnable) {
      this.loadMoreViewEnabled = LoadMoreViewEnable;
   }

   public int getLoadMoreViewBottomPadding() {
      return this.loadMoreViewBottomPadding;
   }

   public void setLoadMoreViewBottomPadding(int loadMoreViewBottomPadding) {
      this.loadMoreViewBottomPadding = loadMoreViewBottomPadding;
      if(this.loadingHelper != null && this.loadingHelper.circleView != null && this.loadingHelper.circleView.getParent() != null) {
         this.recycleVelocityTracker();
      }

   }

   // Places the loading view centered horizontally, above the bottom padding.
   private void recycleVelocityTracker() {
      int loadViewWidth = dipToPx(this.getContext(), 40.0F);
      int bottomPadding = this.loadMoreViewBottomPadding;
      int layoutWidth = this.getWidth();
      int layoutHeight = this.getHeight();
      int loadViewX = (layoutWidth - this.getPaddingLeft() - this.getPaddingRight() - loadViewWidth) / '\u0002';
      int loadViewY = layoutHeight - this.getPaddingTop() - this.getPaddingBottom() - loadViewWidth - bottomPadding;
      this.loadingHelper.circleView.layout(loadViewX, loadViewY, loadViewX + loadViewWidth, loadViewY + loadViewWidth);
   }

   private boolean canLoadMore() {
      return this.loadMoreEnabled && !this.loading && this.isRecyclerViewAtBottom() && !super.isRefreshing();
   }

   private boolean isRecyclerViewAtBottom() {
      if(this.recyclerView == null) {
         return false;
      } else {
         RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
         return adapter != null && !this.recyclerView.canScrollVertically(1);
      }
   }

   @Override
   public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener onRefreshListener) {
      super.setOnRefreshListener(onRefreshListener);
   }

   @Override
   public final boolean isRefreshing() {
      return super.isRefreshing();
   }

   @Override
   public void setRefreshing(boolean refreshing) {
      super.setRefreshing(refreshing);
   }

   @Override
   public void setColorSchemeResources(int... colorResIds) {
      super.setColorSchemeResources(colorResIds);
      if(this.loadingHelper != null) {
         Resources res = this.getResources();
         int[] colorRes = new int[colorResIds.length];

         for(int color = 0; color < colorResIds.length; ++color) {
            colorRes[color] = res.getColor(colorResIds[color]);
         }

         this.loadingHelper.setColorSchemeColors(colorRes);
      }

   }

   @Override
   public void setColorSchemeColors(int... colors) {
      super.setColorSchemeColors(colors);
      if(this.loadingHelper != null) {
         this.loadingHelper.setColorSchemeColors(colors);
      }

   }

   @Override
   public void setProgressBackgroundColorSchemeResource(int colorRes) {
      super.setProgressBackgroundColorSchemeResource(colorRes);
   }

   @Override
   public void setProgressBackgroundColorSchemeColor(int color) {
      super.setProgressBackgroundColorSchemeColor(color);
   }

   public interface OnLoadMoreListener {
      void onLoadMore();
   }

   public interface LoadMoreListener extends OnLoadMoreListener {
   }

   static class LoadingHelper {
      private static final String TAG;
      ImageView circleView;
      private Class<?> circleViewClass;
      private Class<?> progressDrawableClass;
      private Drawable progressDrawable;
      private Context context;
      private Method setStyleMethod;
      private Method setColorSchemeColorsMethod;
      private Method startMethod;
      private Method stopMethod;
      private Animation showAnimation;
      private Animation hideAnimation;

      public LoadingHelper(Context context) {
         this.context = context;
         this.circleView = this.createCircleView();
         this.progressDrawable = this.createProgressDrawable();
         this.configureProgressDrawable();
      }

      // The circle view and progress drawable classes are created by reflection.
      private ImageView createCircleView() {
         try {
            this.circleViewClass = Class.forName("android.support.v4.widget.CircleImageView");
            Class[] paramTypes = new Class[]{Context.class, Integer.TYPE};
            Constructor cons = this.circleViewClass.getDeclaredConstructor(paramTypes);
            if(!cons.isAccessible()) {
               cons.setAccessible(true);
            }

            ImageView circleView = (ImageView)cons.newInstance(new Object[]{this.context, Integer.valueOf(-328966)});
            return circleView;
         } catch (Exception e) {
            Log.e(TAG, "android.support.v4.widget.CircleImageView create failed", e);
            return null;
         }
      }

      private Drawable createProgressDrawable() {
         try {
            this.progressDrawableClass = Class.forName("android.support.v4.widget.CircularProgressDrawable");
            Class[] paramTypes = new Class[]{Context.class};
            Constructor cons = this.progressDrawableClass.getConstructor(paramTypes);
            if(!cons.isAccessible()) {
               cons.setAccessible(true);
            }

            Drawable progressDrawable = (Drawable)cons.newInstance(new Object[]{this.context});
            return progressDrawable;
         } catch (Exception e) {
            Log.e(TAG, "android.support.v4.widget.CircularProgressDrawable create failed", e);
            return null;
         }
      }

      private void configureProgressDrawable() {
         if(this.progressDrawable != null) {
            try {
               Class[] paramTypes = new Class[]{Integer.TYPE};
               if(this.setStyleMethod == null) {
                  this.setStyleMethod = this.progressDrawableClass.getDeclaredMethod("setStyle", paramTypes);
               }

               if(!this.setStyleMethod.isAccessible()) {
                  this.setStyleMethod.setAccessible(true);
               }

               this.setStyleMethod.invoke(this.progressDrawable, new Object[]{Integer.valueOf(1)});
            } catch (Exception e) {
               Log.e(TAG, "android.support.v4.widget.CircularProgressDrawable.setStyle(...) failed", e);
            }

            this.circleView.setImageDrawable(this.progressDrawable);
         }
      }

      public final void setColorSchemeColors(int... colors) {
         this.circleView.clearAnimation();

         try {
            Class[] paramTypes = new Class[]{int[].class};
            if(this.setColorSchemeColorsMethod == null) {
               this.setColorSchemeColorsMethod = this.progressDrawableClass.getDeclaredMethod("setColorSchemeColors", paramTypes);
            }

            if(!this.setColorSchemeColorsMethod.isAccessible()) {
               this.setColorSchemeColorsMethod.setAccessible(true);
            }

            this.setColorSchemeColorsMethod.invoke(this.progressDrawable, new Object[]{colors});
         } catch (Exception e) {
            Log.e(TAG, "android.support.v4.widget.CircularProgressDrawable setColorSchemeColors(...) failed", e);
         }

      }

      private void startProgress() {
         try {
            if(this.startMethod == null) {
               this.startMethod = this.progressDrawableClass.getDeclaredMethod("start", new Class[0]);
            }

            if(!this.startMethod.isAccessible()) {
               this.startMethod.setAccessible(true);
            }

            this.startMethod.invoke(this.progressDrawable, new Object[0]);
         } catch (Exception e) {
            Log.e(TAG, "android.support.v4.widget.CircularProgressDrawable start() failed", e);
         }

      }

      private void stopProgress() {
         try {
            if(this.stopMethod == null) {
               this.stopMethod = this.progressDrawableClass.getDeclaredMethod("stop", new Class[0]);
            }

            if(!this.stopMethod.isAccessible()) {
               this.stopMethod.setAccessible(true);
            }

            this.stopMethod.invoke(this.progressDrawable, new Object[0]);
         } catch (Exception e) {
            Log.e(TAG, "android.support.v4.widget.CircularProgressDrawable stop() failed", e);
         }

      }

      final void showLoading() {
         this.circleView.setVisibility('\u0000');
         this.progressDrawable.setAlpha(255);
         this.showAnimation = new Animation() {
            @Override
            public final void applyTransformation(float f, Transformation t) {
               LoadingHelper.this.setScale(f);
            }
         };
         this.showAnimation.setDuration((long)this.context.getResources().getInteger(android.R.integer.config_mediumAnimTime));
         this.showAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public final void onAnimationStart(Animation animation) {
            }

            @Override
            public final void onAnimationEnd(Animation animation) {
               LoadingHelper.this.progressDrawable.setAlpha(255);
               LoadingHelper.this.startProgress();
            }

            @Override
            public final void onAnimationRepeat(Animation animation) {
            }
         });
         this.circleView.clearAnimation();
         this.circleView.startAnimation(this.showAnimation);
      }

      final void hideLoading() {
         this.hideAnimation = new Animation() {
            @Override
            public final void applyTransformation(float f, Transformation t) {
               LoadingHelper.this.setScale(1.0F - f);
            }
         };
         this.hideAnimation.setDuration((long)this.context.getResources().getInteger(android.R.integer.config_mediumAnimTime));
         this.hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public final void onAnimationStart(Animation animation) {
            }

            @Override
            public final void onAnimationEnd(Animation animation) {
               LoadingHelper.this.circleView.clearAnimation();
               LoadingHelper.this.stopProgress();
               LoadingHelper.this.circleView.setVisibility(View.GONE);
               LoadingHelper.this.resetAlpha();
            }

            @Override
            public final void onAnimationRepeat(Animation animation) {
            }
         });
         this.circleView.clearAnimation();
         this.circleView.startAnimation(this.hideAnimation);
      }

      private void setScale(float scale) {
         this.circleView.setScaleX(scale);
         this.circleView.setScaleY(scale);
      }

      private void resetAlpha() {
         this.circleView.getBackground().setAlpha(255);
         this.progressDrawable.setAlpha(255);
      }

      static {
         TAG = "RefreshLayout$b";
      }
   }
}
