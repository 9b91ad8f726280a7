/*
 * Bottom navigation bar with five tabs (dialogue, music, skill, home, account), inflated from a
 * layout whose tab containers all send their clicks to this view. A tap, or onItemClick with a
 * container id, first reports the tab's key to the registered listener. If that tab is not already
 * selected, setupTab then highlights it: its icon gets the selected tint and its label is marked
 * selected, while every other icon and label is reset. iconViews and textViews hold the icons and
 * labels in tab order for setupTab to loop over, and the dialogue tab is highlighted at
 * construction.
 */
package com.iflytek.home.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.iflytek.home.app.R;


import java.util.ArrayList;

public final class NavigationView extends FrameLayout implements View.OnClickListener {
  /**
   * Keys passed to the listener; setupOnClick uses matching literals, so any change here must be
   * mirrored there.
   */
  public static final String DIALOGUE = "dialogue";
  public static final String MUSIC = "music";
  public static final String SKILL = "skill";
  public static final String HOME = "home";
  public static final String ACCOUNT = "account";
  public static final NavigationView.Companion Companion = new NavigationView.Companion();
  private ImageView ivDialogue;
  private ImageView ivMusic;
  private ImageView ivSkill;
  private ImageView ivHome;
  private ImageView ivAccount;
  private TextView tvDialogue;
  private TextView tvMusic;
  private TextView tvSkill;
  private TextView tvHome;
  private TextView tvAccount;
  /**
   * Filled once in the constructor with the five icons and the five labels; setupTab walks every
   * entry of both lists.
   */
  private ArrayList<ImageView> iconViews = new ArrayList();
  private ArrayList<TextView> textViews = new ArrayList();
  private OnNavigationItemClickListener onNavigationItemClickListener;
  /**
   * Both colors are replaced from color resources in the constructor right after inflation.
   */
  private int selectedColor;
  private int unSelectedColor;

  public NavigationView(Context context) {
    this(context, (AttributeSet)null);
  }

  public NavigationView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public NavigationView(final Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    this.selectedColor = -16777216;
    this.unSelectedColor = -16777216;
    // Inflated without attaching so it can be added explicitly on the next line; passing this as
    // the parent still lets the layout root's parameters apply.
    View view = LayoutInflater.from(context).inflate(R.layout.layout_navigation, this, false);
    this.addView(view);
    this.selectedColor = ContextCompat.getColor(context, R.color.campus_blue);
    this.unSelectedColor = ContextCompat.getColor(context, R.color.icon_grey);
    // All five containers share this view as their listener, and onClick dispatches on the clicked
    // view's id.
    view.findViewById(R.id.dialogue_content).setOnClickListener(this);
    view.findViewById(R.id.music_content).setOnClickListener(this);
    view.findViewById(R.id.skill_content).setOnClickListener(this);
    view.findViewById(R.id.home_content).setOnClickListener(this);
    view.findViewById(R.id.account_content).setOnClickListener(this);
    View child = view.findViewById(R.id.iv_dialogue);
    this.ivDialogue = (ImageView)child;
    this.iconViews.add(this.ivDialogue);
    child = view.findViewById(R.id.iv_music);
    this.ivMusic = (ImageView)child;
    this.iconViews.add(this.ivMusic);
    child = view.findViewById(R.id.iv_skill);
    this.ivSkill = (ImageView)child;
    this.iconViews.add(this.ivSkill);
    child = view.findViewById(R.id.iv_home);
    this.ivHome = (ImageView)child;
    this.iconViews.add(this.ivHome);
    child = view.findViewById(R.id.iv_account);
    this.ivAccount = (ImageView)child;
    this.iconViews.add(this.ivAccount);
    child = view.findViewById(R.id.tv_dialogue);
    this.tvDialogue = (TextView)child;
    this.textViews.add(this.tvDialogue);
    child = view.findViewById(R.id.tv_music);
    this.tvMusic = (TextView)child;
    this.textViews.add(this.tvMusic);
    child = view.findViewById(R.id.tv_skill);
    this.tvSkill = (TextView)child;
    this.textViews.add(this.tvSkill);
    child = view.findViewById(R.id.tv_home);
    this.tvHome = (TextView)child;
    this.textViews.add(this.tvHome);
    child = view.findViewById(R.id.tv_account);
    this.tvAccount = (TextView)child;
    this.textViews.add(this.tvAccount);
    // The dialogue tab starts highlighted, and because no listener is registered yet, nothing is
    // reported.
    this.setupTab(this.ivDialogue, this.tvDialogue);
  }

  /**
   * The id is boxed so that a null view from onClick can pass through; a null id or any id other
   * than the five containers does nothing.
   */
  private final void setupOnClick(Integer id) {
    if(id != null && id.intValue() == R.id.dialogue_content) {
      // The listener is told before the selection check, so tapping the tab that is already
      // selected still reports its key.
      OnNavigationItemClickListener listener = this.onNavigationItemClickListener;
      if(listener != null) {
        listener.onNavigationItemClick("dialogue");
      }

      // Selection state lives on the labels, and this check only skips re-styling a tab that is
      // already highlighted.
      if(this.tvDialogue.isSelected()) {
        return;
      }

      this.setupTab(this.ivDialogue, this.tvDialogue);
    } else if(id != null && id.intValue() == R.id.music_content) {
      OnNavigationItemClickListener listener = this.onNavigationItemClickListener;
      if(listener != null) {
        listener.onNavigationItemClick("music");
      }

      if(this.tvMusic.isSelected()) {
        return;
      }

      this.setupTab(this.ivMusic, this.tvMusic);
    } else if(id != null && id.intValue() == R.id.skill_content) {
      OnNavigationItemClickListener listener = this.onNavigationItemClickListener;
      if(listener != null) {
        listener.onNavigationItemClick("skill");
      }

      if(this.tvSkill.isSelected()) {
        return;
      }

      this.setupTab(this.ivSkill, this.tvSkill);
    } else if(id != null && id.intValue() == R.id.home_content) {
      OnNavigationItemClickListener listener = this.onNavigationItemClickListener;
      if(listener != null) {
        listener.onNavigationItemClick("home");
      }

      if(this.tvHome.isSelected()) {
        return;
      }

      this.setupTab(this.ivHome, this.tvHome);
    } else {
      if(id == null) {
        return;
      }

      if(id.intValue() != R.id.account_content) {
        return;
      }

      OnNavigationItemClickListener listener = this.onNavigationItemClickListener;
      if(listener != null) {
        listener.onNavigationItemClick("account");
      }

      if(this.tvAccount.isSelected()) {
        return;
      }

      this.setupTab(this.ivAccount, this.tvAccount);
    }

  }

  /**
   * Identity comparison picks out the one pair to highlight; for example, setupTab(ivMusic,
   * tvMusic) tints ivMusic with selectedColor, the other four icons with unSelectedColor, and
   * marks only tvMusic as selected.
   */
  private final void setupTab(ImageView imageView, TextView textView) {
    for (ImageView icon : this.iconViews) {
      icon.setColorFilter(icon == imageView ? this.selectedColor : this.unSelectedColor);
    }

    for (TextView text : this.textViews) {
      text.setSelected(text == textView);
    }

  }


  public void onClick(View v) {
    this.setupOnClick(v != null?Integer.valueOf(v.getId()):null);
  }


  /**
   * Lets the host switch tabs from code using a container id such as R.id.music_content, and the
   * listener is notified just as for a tap; icon or label ids are ignored.
   */
  public final void onItemClick(int id) {
    this.setupOnClick(Integer.valueOf(id));
  }

  /**
   * Replaces any earlier listener; passing null stops the notifications.
   */
  public final void setOnNavigationItemClickListener(OnNavigationItemClickListener onNavigationItemClickListener) {
    this.onNavigationItemClickListener = onNavigationItemClickListener;
  }

  public interface OnNavigationItemClickListener {
    void onNavigationItemClick(String key);
  }

  public static final class Companion {
    private Companion() {
    }
  }
}
