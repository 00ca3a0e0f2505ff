/*
 * Binds the views of R.layout.fragment_home to typed final fields, so callers reach them without
 * their own lookups. Either inflate overload inflates that layout and passes the root to bind.
 * bind looks up all 33 child ids in a fixed order and builds an instance only when every one is
 * found; otherwise it throws, naming the first id it could not find. The layout's root must be a
 * ScrollView, because bind casts it to one. An instance holds nothing but these view references,
 * each set once in the private constructor.
 */
package com.alnezo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alnezo.R;

/**
 * Instances exist only through bind or the inflate overloads, so every field is non-null whenever
 * a caller holds one.
 */
public final class FragmentHomeBinding implements ViewBinding {
  /**
   * Holds the same object that was passed to bind. It stays private and is exposed only through
   * getRoot, which is the ScrollView the caller adds to its hierarchy.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * The six btnLed fields are typed TextView even though they act as controls. bind assigns each
   * lookup result to this type, so a view with that id that is not a TextView or a subclass of it
   * fails there with ClassCastException. A Button would still pass, because Button extends
   * TextView.
   */
  @NonNull
  public final TextView btnLedEyeLDown;

  @NonNull
  public final TextView btnLedEyeLUp;

  @NonNull
  public final TextView btnLedEyeRDown;

  @NonNull
  public final TextView btnLedEyeRUp;

  @NonNull
  public final TextView btnLedFaceDown;

  @NonNull
  public final TextView btnLedFaceUp;

  @NonNull
  public final Button btnPreview;

  @NonNull
  public final Button btnScan;

  @NonNull
  public final LinearLayout cardDeviceStatus;

  @NonNull
  public final LinearLayout cardNetwork;

  @NonNull
  public final LinearLayout cardPreview;

  @NonNull
  public final LinearLayout cardUrls;

  /**
   * Typed as plain View, so the layout may use any widget class for these three ids without
   * breaking bind.
   */
  @NonNull
  public final View dotEyeL;

  @NonNull
  public final View dotEyeR;

  @NonNull
  public final View dotFace;

  @NonNull
  public final ImageView imgLogo;

  @NonNull
  public final ImageView ivPreview0;

  @NonNull
  public final ImageView ivPreview1;

  @NonNull
  public final ImageView ivPreview2;

  @NonNull
  public final TextView tvCam0;

  @NonNull
  public final TextView tvCam1;

  @NonNull
  public final TextView tvCam2;

  @NonNull
  public final TextView tvEyeLStatus;

  @NonNull
  public final TextView tvEyeRStatus;

  @NonNull
  public final TextView tvFaceStatus;

  @NonNull
  public final TextView tvLedEyeLValue;

  @NonNull
  public final TextView tvLedEyeRValue;

  @NonNull
  public final TextView tvLedFaceValue;

  @NonNull
  public final TextView tvNetIp;

  @NonNull
  public final TextView tvNetStatus;

  @NonNull
  public final TextView tvNetType;

  @NonNull
  public final TextView tvSubtitle;

  @NonNull
  public final TextView tvUrls;

  /**
   * Private and assigns fields only; all id checking happens in bind before this runs. Arguments
   * are positional and many share a type, so a swapped pair would still compile and would silently
   * bind the wrong views.
   */
  private FragmentHomeBinding(@NonNull ScrollView rootView, @NonNull TextView btnLedEyeLDown,
      @NonNull TextView btnLedEyeLUp, @NonNull TextView btnLedEyeRDown,
      @NonNull TextView btnLedEyeRUp, @NonNull TextView btnLedFaceDown,
      @NonNull TextView btnLedFaceUp, @NonNull Button btnPreview, @NonNull Button btnScan,
      @NonNull LinearLayout cardDeviceStatus, @NonNull LinearLayout cardNetwork,
      @NonNull LinearLayout cardPreview, @NonNull LinearLayout cardUrls, @NonNull View dotEyeL,
      @NonNull View dotEyeR, @NonNull View dotFace, @NonNull ImageView imgLogo,
      @NonNull ImageView ivPreview0, @NonNull ImageView ivPreview1, @NonNull ImageView ivPreview2,
      @NonNull TextView tvCam0, @NonNull TextView tvCam1, @NonNull TextView tvCam2,
      @NonNull TextView tvEyeLStatus, @NonNull TextView tvEyeRStatus,
      @NonNull TextView tvFaceStatus, @NonNull TextView tvLedEyeLValue,
      @NonNull TextView tvLedEyeRValue, @NonNull TextView tvLedFaceValue, @NonNull TextView tvNetIp,
      @NonNull TextView tvNetStatus, @NonNull TextView tvNetType, @NonNull TextView tvSubtitle,
      @NonNull TextView tvUrls) {
    this.rootView = rootView;
    this.btnLedEyeLDown = btnLedEyeLDown;
    this.btnLedEyeLUp = btnLedEyeLUp;
    this.btnLedEyeRDown = btnLedEyeRDown;
    this.btnLedEyeRUp = btnLedEyeRUp;
    this.btnLedFaceDown = btnLedFaceDown;
    this.btnLedFaceUp = btnLedFaceUp;
    this.btnPreview = btnPreview;
    this.btnScan = btnScan;
    this.cardDeviceStatus = cardDeviceStatus;
    this.cardNetwork = cardNetwork;
    this.cardPreview = cardPreview;
    this.cardUrls = cardUrls;
    this.dotEyeL = dotEyeL;
    this.dotEyeR = dotEyeR;
    this.dotFace = dotFace;
    this.imgLogo = imgLogo;
    this.ivPreview0 = ivPreview0;
    this.ivPreview1 = ivPreview1;
    this.ivPreview2 = ivPreview2;
    this.tvCam0 = tvCam0;
    this.tvCam1 = tvCam1;
    this.tvCam2 = tvCam2;
    this.tvEyeLStatus = tvEyeLStatus;
    this.tvEyeRStatus = tvEyeRStatus;
    this.tvFaceStatus = tvFaceStatus;
    this.tvLedEyeLValue = tvLedEyeLValue;
    this.tvLedEyeRValue = tvLedEyeRValue;
    this.tvLedFaceValue = tvLedFaceValue;
    this.tvNetIp = tvNetIp;
    this.tvNetStatus = tvNetStatus;
    this.tvNetType = tvNetType;
    this.tvSubtitle = tvSubtitle;
    this.tvUrls = tvUrls;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the view passed to bind, not a newly inflated copy.
    return rootView;
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the LayoutInflater has nothing to build layout params from. The
    // layout_* attributes on the layout's root are therefore not applied until something else
    // gives the root params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build matching layout params for the root;
    // attachToRoot is always false here. Attaching is done separately below, so that bind always
    // receives the layout's own root rather than the parent.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding happens after any attach, so a missing id throws after the root has already been
    // added to parent.
    return bind(root);
  }

  /**
   * The lookup order matches the parameter order of the constructor. Only the first missing id is
   * ever reported: if several are absent, fixing the reported one lets the next one surface on the
   * following call.
   */
  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; its id is reported below.
    int id;
    // The label and the String declared after the block share the name missingId, which is legal
    // because Java keeps labels in a separate namespace. id is declared outside the block so its
    // last value survives the break.
    missingId: {
      id = R.id.btnLedEyeLDown;
      // Searches the descendants of rootView for this id and returns null when none matches. The
      // result is assigned to a typed local, so a view of the wrong class throws
      // ClassCastException here instead of breaking out of the block.
      TextView btnLedEyeLDown = ViewBindings.findChildViewById(rootView, id);
      if (btnLedEyeLDown == null) {
        break missingId;
      }

      id = R.id.btnLedEyeLUp;
      TextView btnLedEyeLUp = ViewBindings.findChildViewById(rootView, id);
      if (btnLedEyeLUp == null) {
        break missingId;
      }

      id = R.id.btnLedEyeRDown;
      TextView btnLedEyeRDown = ViewBindings.findChildViewById(rootView, id);
      if (btnLedEyeRDown == null) {
        break missingId;
      }

      id = R.id.btnLedEyeRUp;
      TextView btnLedEyeRUp = ViewBindings.findChildViewById(rootView, id);
      if (btnLedEyeRUp == null) {
        break missingId;
      }

      id = R.id.btnLedFaceDown;
      TextView btnLedFaceDown = ViewBindings.findChildViewById(rootView, id);
      if (btnLedFaceDown == null) {
        break missingId;
      }

      id = R.id.btnLedFaceUp;
      TextView btnLedFaceUp = ViewBindings.findChildViewById(rootView, id);
      if (btnLedFaceUp == null) {
        break missingId;
      }

      id = R.id.btnPreview;
      Button btnPreview = ViewBindings.findChildViewById(rootView, id);
      if (btnPreview == null) {
        break missingId;
      }

      id = R.id.btnScan;
      Button btnScan = ViewBindings.findChildViewById(rootView, id);
      if (btnScan == null) {
        break missingId;
      }

      id = R.id.cardDeviceStatus;
      LinearLayout cardDeviceStatus = ViewBindings.findChildViewById(rootView, id);
      if (cardDeviceStatus == null) {
        break missingId;
      }

      id = R.id.cardNetwork;
      LinearLayout cardNetwork = ViewBindings.findChildViewById(rootView, id);
      if (cardNetwork == null) {
        break missingId;
      }

      id = R.id.cardPreview;
      LinearLayout cardPreview = ViewBindings.findChildViewById(rootView, id);
      if (cardPreview == null) {
        break missingId;
      }

      id = R.id.cardUrls;
      LinearLayout cardUrls = ViewBindings.findChildViewById(rootView, id);
      if (cardUrls == null) {
        break missingId;
      }

      id = R.id.dotEyeL;
      View dotEyeL = ViewBindings.findChildViewById(rootView, id);
      if (dotEyeL == null) {
        break missingId;
      }

      id = R.id.dotEyeR;
      View dotEyeR = ViewBindings.findChildViewById(rootView, id);
      if (dotEyeR == null) {
        break missingId;
      }

      id = R.id.dotFace;
      View dotFace = ViewBindings.findChildViewById(rootView, id);
      if (dotFace == null) {
        break missingId;
      }

      id = R.id.imgLogo;
      ImageView imgLogo = ViewBindings.findChildViewById(rootView, id);
      if (imgLogo == null) {
        break missingId;
      }

      id = R.id.ivPreview0;
      ImageView ivPreview0 = ViewBindings.findChildViewById(rootView, id);
      if (ivPreview0 == null) {
        break missingId;
      }

      id = R.id.ivPreview1;
      ImageView ivPreview1 = ViewBindings.findChildViewById(rootView, id);
      if (ivPreview1 == null) {
        break missingId;
      }

      id = R.id.ivPreview2;
      ImageView ivPreview2 = ViewBindings.findChildViewById(rootView, id);
      if (ivPreview2 == null) {
        break missingId;
      }

      id = R.id.tvCam0;
      TextView tvCam0 = ViewBindings.findChildViewById(rootView, id);
      if (tvCam0 == null) {
        break missingId;
      }

      id = R.id.tvCam1;
      TextView tvCam1 = ViewBindings.findChildViewById(rootView, id);
      if (tvCam1 == null) {
        break missingId;
      }

      id = R.id.tvCam2;
      TextView tvCam2 = ViewBindings.findChildViewById(rootView, id);
      if (tvCam2 == null) {
        break missingId;
      }

      id = R.id.tvEyeLStatus;
      TextView tvEyeLStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvEyeLStatus == null) {
        break missingId;
      }

      id = R.id.tvEyeRStatus;
      TextView tvEyeRStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvEyeRStatus == null) {
        break missingId;
      }

      id = R.id.tvFaceStatus;
      TextView tvFaceStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvFaceStatus == null) {
        break missingId;
      }

      id = R.id.tvLedEyeLValue;
      TextView tvLedEyeLValue = ViewBindings.findChildViewById(rootView, id);
      if (tvLedEyeLValue == null) {
        break missingId;
      }

      id = R.id.tvLedEyeRValue;
      TextView tvLedEyeRValue = ViewBindings.findChildViewById(rootView, id);
      if (tvLedEyeRValue == null) {
        break missingId;
      }

      id = R.id.tvLedFaceValue;
      TextView tvLedFaceValue = ViewBindings.findChildViewById(rootView, id);
      if (tvLedFaceValue == null) {
        break missingId;
      }

      id = R.id.tvNetIp;
      TextView tvNetIp = ViewBindings.findChildViewById(rootView, id);
      if (tvNetIp == null) {
        break missingId;
      }

      id = R.id.tvNetStatus;
      TextView tvNetStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvNetStatus == null) {
        break missingId;
      }

      id = R.id.tvNetType;
      TextView tvNetType = ViewBindings.findChildViewById(rootView, id);
      if (tvNetType == null) {
        break missingId;
      }

      id = R.id.tvSubtitle;
      TextView tvSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtitle == null) {
        break missingId;
      }

      id = R.id.tvUrls;
      TextView tvUrls = ViewBindings.findChildViewById(rootView, id);
      if (tvUrls == null) {
        break missingId;
      }

      // Reached only after all 33 lookups succeed. The cast requires the layout's root to be a
      // ScrollView; any other root class throws ClassCastException here, even though every child
      // was found.
      return new FragmentHomeBinding((ScrollView) rootView, btnLedEyeLDown, btnLedEyeLUp,
          btnLedEyeRDown, btnLedEyeRUp, btnLedFaceDown, btnLedFaceUp, btnPreview, btnScan,
          cardDeviceStatus, cardNetwork, cardPreview, cardUrls, dotEyeL, dotEyeR, dotFace, imgLogo,
          ivPreview0, ivPreview1, ivPreview2, tvCam0, tvCam1, tvCam2, tvEyeLStatus, tvEyeRStatus,
          tvFaceStatus, tvLedEyeLValue, tvLedEyeRValue, tvLedFaceValue, tvNetIp, tvNetStatus,
          tvNetType, tvSubtitle, tvUrls);
    }
    // id still holds the constant of the lookup that failed. For example, if tvCam0 through tvCam2
    // exist but tvEyeLStatus does not, the 23rd lookup breaks out with id set to
    // R.id.tvEyeLStatus. getResourceName then returns its full name in package:id/tvEyeLStatus
    // form.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing rather than returning null means no caller ever receives a partly bound instance.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
