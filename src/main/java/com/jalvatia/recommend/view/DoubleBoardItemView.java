/*
 * Builds one app card: an 80 dp high row with a network-loaded icon on the left, the name,
 * download count and size stacked beside it, and a download button with a caption on the right.
 * The constructor only sets up the clickable background, which depends on density. The children
 * are made in initItemView, so the getters return null until it runs. Children are placed with
 * RelativeLayout rules that refer to each other's ids, taken from hashCode. Each view must get its
 * id before a later rule names it, which fixes the order of the init helpers.
 */
package com.jalvatia.recommend.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvatia.recommend.gsonobjects.RecommendAppItem;
import com.jalvatia.recommend.util.RecommendUtils;
import com.jalvatia.recommend.util.VolleyRequestQueue;
import com.android.volley.toolbox.NetworkImageView;

public class DoubleBoardItemView extends RelativeLayout{

	private Context mContext;
	private TextView mName;
	private int mDpi;
	private int mThirdFontSize;
	private NetworkImageView mIcon;
	private TextView mSize;
	private TextView mDCount;
	private float mDensity;
	private RelativeLayout mDownloadView;
	private ImageView mDownloadIcon;
	private TextView mDownloadText;
	private int mDefaultMargin;
	
	public DoubleBoardItemView(Context ctx) {
		super(ctx);
		mContext = ctx;
		mDpi = getResources().getDisplayMetrics().densityDpi;
		// mDpi also picks the background: 400 dpi and above gets the separate high-density card
		// images.
		mThirdFontSize = RecommendUtils.getThirdFontSize(mDpi);	
		mDensity = mContext.getResources().getDisplayMetrics().density;
		// 6 dp, used as the download column's right margin; at density 3.0 this is 18 px.
		mDefaultMargin = (int)(6 * mDensity);
		
		// Clickable, so the pressed state of the selector background is shown.
		setClickable(true);
		
		if(mDpi >= 400){
			setBackgroundDrawable(RecommendUtils.getNinePatchSelectorDrawable(
					mContext,RecommendUtils.getNinePatchDrawable(mContext, "jalvatia_rec_card_bg_400dpi.9.png"), RecommendUtils.getNinePatchDrawable(mContext, "jalvatia_rec_card_bg_400dpi_click.9.png")));
		}else{
			setBackgroundDrawable(RecommendUtils.getNinePatchSelectorDrawable(
					mContext,RecommendUtils.getNinePatchDrawable(mContext,"jalvatia_rec_card_bg.9.png"), RecommendUtils.getNinePatchDrawable(mContext, "jalvatia_rec_card_bg_click.9.png")));
		}

	}
	
	public void initItemView(RecommendAppItem appItem){
		
		/*
		 * base layout
		 */
		RelativeLayout base = new RelativeLayout(mContext);
		// The height is fixed at 80 dp. The inner layout is centred vertically in it, so the
		// content keeps its own height and sits in the middle.
		RelativeLayout.LayoutParams baseParams = 
				new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,(int)(80*mDensity));
		base.setLayoutParams(baseParams);
		
		/*
		 * 内层layout
		 */
		RelativeLayout subBase = new RelativeLayout(mContext);
		RelativeLayout.LayoutParams subBaseParams = 
				new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		subBaseParams.addRule(RelativeLayout.CENTER_VERTICAL);
		subBase.setLayoutParams(subBaseParams);	
		
		/*
		 * item icon
		 */
		mIcon = new NetworkImageView(mContext);
		// initIconView sets the icon's id, which the rules for the download column, name, size and
		// count use, so the icon must be made first.
		initIconView(mIcon,appItem.getIcon());
		subBase.addView(mIcon);
		
		/*
		 * download layout
		 */
		RelativeLayout downloadBase = new RelativeLayout(mContext);
		RelativeLayout.LayoutParams downloadLayoutParams = 
				new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The id lets the size and count views sit LEFT_OF this column. ALIGN_BOTTOM lines up the
		// column's bottom with the icon's.
		downloadBase.setId(downloadBase.hashCode());
		downloadLayoutParams.setMargins(0, 0, mDefaultMargin, 0);
		downloadLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		downloadLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM,mIcon.getId());
		downloadBase.setLayoutParams(downloadLayoutParams);
		downloadBase.setGravity(Gravity.CENTER);
		mDownloadView = downloadBase;
		/*
		 * download icon
		 */
		mDownloadIcon = new ImageView(mContext);
		initDownloadView(mDownloadIcon);
		downloadBase.addView(mDownloadIcon);
		
		/*
		 * 下载
		 */
		mDownloadText = new TextView(mContext);
		initDownloadTextView(mDownloadText);
		downloadBase.addView(mDownloadText);
		subBase.addView(downloadBase);
		
		
		// add text
		mName = new TextView(mContext);
		initNameView(mName, appItem.getName());
		subBase.addView(mName);
		
		// Size is made before the count because the count's ABOVE rule needs the size view's id;
		// the count sits between name and size.
		mSize = new TextView(mContext);
		initSizeView(mSize,downloadBase.getId(),appItem == null?0:appItem.getSize());
		subBase.addView(mSize);
		
		mDCount  = new TextView(mContext);
		initDCountView(mDCount,downloadBase.getId(),appItem ==null?"":appItem.getNum());
		subBase.addView(mDCount);
				
		base.addView(subBase);
		addView(base);		
	}
	
	
	//========================= get method=============================

	public TextView getName(){
		return mName;
	}
	
	public TextView getSize(){
		return mSize;
	}
	
	public TextView getDCount(){
		return mDCount;
	}
	
	public RelativeLayout getDownloadView(){
		return mDownloadView;
	}
	
	public NetworkImageView getIcon(){
		return mIcon;
	}

	//==================前卡的控件实例化工作====================================
	private void initIconView(NetworkImageView iv, String iconUrl){
		iv.setId(iv.hashCode());
		RelativeLayout.LayoutParams ivParams = new RelativeLayout.LayoutParams((int)(64 * mDensity), (int)(64 * mDensity));
		iv.setImageDrawable(RecommendUtils.getDrawable(mContext, "jalvatia_rec_icon_default.png"));
		ivParams.addRule(RelativeLayout.CENTER_VERTICAL);
		ivParams.setMargins((int)(8*mDensity), 0, 0, 0);
		iv.setLayoutParams(ivParams);
		ivParams = null;
		iv.setImageUrl(iconUrl, VolleyRequestQueue.getImageLoader(mContext));
	}
	
	private void initNameView(TextView name, String namestr){
		name.setId(name.hashCode());
		RelativeLayout.LayoutParams nameParams =
				new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		name.setText(namestr);
		name.setTextColor(0xFF3C3C3C);
		// setTextSize with no unit is in scaled pixels, so the text follows the user's font scale.
		name.setTextSize(12);
		nameParams.addRule(RelativeLayout.RIGHT_OF, mIcon.getId());
		nameParams.addRule(RelativeLayout.ALIGN_TOP, mIcon.getId());
		nameParams.setMargins((int)(8*mDensity), 0, 0, 0);
		name.setLayoutParams(nameParams);
		nameParams = null;
		// Single line with an end ellipsis, so a long name cannot make the card taller.
		name.setSingleLine();
		name.setEllipsize(TextUtils.TruncateAt.END);
	}
	
	private void initDownloadView(ImageView downloadIcon){
		downloadIcon.setId(downloadIcon.hashCode());
		RelativeLayout.LayoutParams downloadIconParams =
				new RelativeLayout.LayoutParams(
				RecommendUtils.getDensitySize(42, mDensity),
				RecommendUtils.getDensitySize(42, mDensity));
		downloadIconParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		downloadIcon.setImageDrawable(
				RecommendUtils.getSelectorDrawable(
				mContext,
				"jalvatia_rec_board_download.png",
				"jalvatia_rec_board_download_click.png"));
		downloadIcon.setLayoutParams(downloadIconParams);
		downloadIconParams = null;
		// Clickable, so the image takes its own taps and pressed state apart from the card.
		downloadIcon.setClickable(true);
	}
	
	private void initDownloadTextView(TextView downloadText){
		downloadText.setId(downloadText.hashCode());
		RelativeLayout.LayoutParams downloadTextParams =
				new RelativeLayout.LayoutParams(
				RecommendUtils.getDensitySize(42, mDensity), 
				ViewGroup.LayoutParams.WRAP_CONTENT);
		downloadText.setText("下载");
		downloadText.setGravity(Gravity.CENTER);
		downloadText.setTextColor(0xFF3BAA24);
		downloadText.setTextSize(8);
		// BELOW the icon's id puts the caption under the download image, inside the 42-wide
		// column.
		downloadTextParams.addRule(RelativeLayout.BELOW,mDownloadIcon.getId());
		downloadText.setLayoutParams(downloadTextParams);
		downloadTextParams = null;
	}
	
	private void initDCountView(TextView dcount,int id, String numstr){
		dcount.setId(dcount.hashCode());
		RelativeLayout.LayoutParams dcountParams =
				new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dcount.setText(numstr + "次下载");
		dcount.setTextColor(0xFFA3A3A3);
		dcount.setTextSize(10);
		dcountParams.addRule(RelativeLayout.RIGHT_OF, mIcon.getId());
		dcountParams.addRule(RelativeLayout.BELOW, mName.getId());
		dcountParams.addRule(RelativeLayout.ABOVE, mSize.getId());
		// LEFT_OF the download column keeps a long count from running under the button; the
		// ellipsis cuts it at the end instead.
		dcountParams.addRule(RelativeLayout.LEFT_OF, id);

		dcountParams.setMargins((int)(8*mDensity), 0, 0, 0);
		dcount.setGravity(Gravity.CENTER_VERTICAL);
		dcount.setLayoutParams(dcountParams);
		dcountParams = null;
		dcount.setSingleLine(true);
		dcount.setEllipsize(TextUtils.TruncateAt.END);
	}
	
	private void initSizeView(TextView size,int id, int sizeInt){
		size.setId(size.hashCode());
		RelativeLayout.LayoutParams sizeParams =
				new LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The text comes from RecommendUtils.getAppSize applied to the raw size number.
		size.setText(RecommendUtils.getAppSize(sizeInt));
		size.setTextColor(0xFFA3A3A3);
		size.setTextSize(10);
		// Aligned to the icon's bottom while the name aligns to its top, so name, count and size
		// span the icon's height.
		sizeParams.addRule(RelativeLayout.ALIGN_BOTTOM, mIcon.getId());
		sizeParams.addRule(RelativeLayout.RIGHT_OF, mIcon.getId());
		sizeParams.addRule(RelativeLayout.LEFT_OF, id);
		sizeParams.setMargins((int)(8*mDensity), 0, 0, 0);
		size.setLayoutParams(sizeParams);
		sizeParams = null;
		size.setSingleLine(true);
		size.setEllipsize(TextUtils.TruncateAt.END);
	}
}
