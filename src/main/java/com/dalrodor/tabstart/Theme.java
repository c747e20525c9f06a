/*
 * Describes a launcher color theme as nineteen integers (colors, panel alphas and indexes into the
 * static drawable tables) and renders it into five sliced panel backgrounds. A theme travels as a
 * g-separated string: toPrefString writes the fields in constructor order and fromPrefString reads
 * them back, which is also how the twelve built-in themes are made. getBgDrawable lazily calls
 * generateFivePack, which paints gradient panels and optional background, trim, frame and cut
 * layers onto one 1080-pixel square, then slices it and caches the parts until voidBgDrawables
 * clears them. The static maskCut helpers build tinted shapes from a cover image's alpha and touch
 * no theme state.
 */
package com.dalrodor.tabstart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;

public class Theme {

    /**
     * Color fields hold packed ARGB ints, as produced by Color.parseColor in the string
     * constructor.
     */
    int textColor;
    int primary_shadow;
    int tabTextColor;
    int secondary_shadow;
    int panelBackColor;
    int panelBaseBackColor;
    int cmdColor;
    /**
     * Kept as a plain int rather than a color: the String constructor takes it unparsed, and the
     * built-ins store only 0 or 1 here.
     */
    int cmdShadow;
    int homeActionColor;
    /**
     * Like cmdShadow, a plain int that is not parsed as a color; the built-ins store 0 or 1.
     */
    int homeActionShadow;
    /**
     * Used as the alpha byte in Color.argb; generateFivePack ramps linearly from this value at the
     * top of the square to bottomPanelAlpha at the bottom.
     */
    int topPanelAlpha;
    int midPanelAlpha;
    int bottomPanelAlpha;
    /**
     * Index into bgId; 0 selects the custom image file and 1 selects no background.
     */
    int panelBgTemplateIDIndex;//drawable index
    /**
     * Index into ctId.
     */
    int contentBgTemplateIDIndex;//drawable index
    /**
     * Index into tri; 0 means no trim layer.
     */
    int trimOverlayTemplateIDIndex;//drawable index
    /**
     * Index into trimmode, chosen independently of trimOverlayTemplateIDIndex.
     */
    int trimModeIndex;
    /**
     * Index into fra; 0 means no frame.
     */
    int frameOverlayTemplateIDIndex;//drawable index
    /**
     * Index into cut; 0 means no cut mask.
     */
    int cutOverlayTemplateIDIndex;//drawable index

    /**
     * Entry -2 means load the user's image from the path Worker gives, -1 means no background, and
     * the rest are drawable ids.
     */
    public static final int[] bgId = new int[] {
            -2,-1,
            R.drawable.bg1,R.drawable.bg2,R.drawable.bg3,R.drawable.bg4,R.drawable.bg5,R.drawable.bg6,
            R.drawable.bg_winxp,R.drawable.bg_winxp2,
    };

    /**
     * Both entries are -1, so either valid index skips the content layer.
     */
    public static final int[] ctId = new int[] {
            -1,
            -1,
    };

    /**
     * Entry -1 at index 0 means no frame is drawn.
     */
    public static final int[] fra = new int[]{
            -1,
            R.drawable.bgframe1, //1
            R.drawable.bgframe2, //2
            R.drawable.bgframe3, //3
            R.drawable.bgframe4, //4
            R.drawable.bgframe5, //5
    };

    /**
     * Entry -1 at index 0 means the trim steps are skipped.
     */
    public static final int[] tri = new int[]{
            -1,
            R.drawable.bgtrim_gradient, //1
            R.drawable.bgtrim_gradient_2, //2
            R.drawable.bgtrim_inverse, //3
            R.drawable.bgtrim_inverse_2, //4
    };

    /**
     * Selects the trim compositing: 1 takes the inverse route in generateFivePack, while 0 and the
     * -1 at index 0 both take the simple gradient route.
     */
    public static final int[] trimmode = new int[]{
            -1,
            0,//gradient mode
            0,//gradient mode
            1,//inverse mode
            1,//inverse mode
    };

    /**
     * Entry -1 at index 0 leaves the finished image unmasked.
     */
    public static final int[] cut = new int[]{
            -1,
            R.drawable.bgcut1, //1
            R.drawable.bgcut2, //2
            R.drawable.bgcut3, //3
            R.drawable.bgcut1_2, //4
            R.drawable.bgcut1_2_3, //5
    };

    // 12 Built-in template table
    public static final Theme t1 = Theme.fromPrefString("-15584170g-478208g-15584170g-130g-130g-478208g-15584170g1g-15584170g0g237g238g255g1g0g1g1g3g0");
    /**
     * Each built-in is parsed once at class load; a malformed string would leave its constant
     * null, because fromPrefString returns null on any parse error.
     */
    public static final Theme t2 = Theme.fromPrefString("-16777216g-1g-13158104g-1g-1g-1g-15584170g1g-13158104g0g170g238g255g3g0g0g0g1g1");
    public static final Theme t3 = Theme.fromPrefString("-16777216g-1g-16777216g-1g-12938788g-12938788g-16777216g1g-16777216g1g233g238g255g8g0g0g0g0g0");
    public static final Theme t4 = Theme.fromPrefString("-16627291g-1g-16627291g-1g-2435884g-2435884g-16627291g0g-16777216g0g233g238g255g4g0g0g0g3g5");
    public static final Theme t5 = Theme.fromPrefString("-6877185g-130g-11403768g-2263588g-1918977g-6877185g-11403768g1g-6877185g0g255g238g238g1g0g4g3g0g0");
    public static final Theme t6 = Theme.fromPrefString("-13158104g-1g-13158104g-1g-5010130g-5010130g-10268882g0g-10268882g0g255g238g255g5g0g0g0g1g0");
    public static final Theme t7 = Theme.fromPrefString("-15855086g-1316115g-15855086g-1316115g-5592406g-5592406g-13158104g1g-13158104g0g255g238g255g7g0g0g0g3g1");
    public static final Theme t8 = Theme.fromPrefString("-1g-13158104g-1g-13158104g-15021825g-15021825g-1g1g-15021825g1g203g238g228g9g0g0g0g0g0");
    public static final Theme t9 = Theme.fromPrefString("-16777216g-478208g-13158104g-5010130g-2312839g-10268882g-13158104g1g-10268882g0g237g238g255g1g0g2g1g0g1");
    public static final Theme t10 = Theme.fromPrefString("-13665536g-1g-11403768g-13158104g-11403768g-13665536g-11403768g1g-13665536g1g255g238g232g1g0g1g1g0g1");
    public static final Theme t11 = Theme.fromPrefString("-13665536g-478208g-5010130g16777086g-478208g-16760320g-5010130g0g-13665536g0g228g238g255g1g0g3g3g1g0");
    public static final Theme t12 = Theme.fromPrefString("-1790209g16435455g-8701972g-1189889g-8701972g-1790209g-8701972g0g-1790209g0g255g238g255g1g0g1g1g1g1");

    /**
     * Returns a fresh array each call but the same twelve shared instances, so field edits and
     * drawables cached through getBgDrawable are seen by every caller; cloneFromTheme gives an
     * independent copy.
     */
    public static Theme[] getAllTheme() {
        return new Theme[]{t1, t2, t3, t4, t5, t6, t7, t8, t9, t10, t11, t12};
    }

    /**
     * Stores the values unchecked; table indexes are only looked up when generateFivePack runs,
     * where an index outside its table throws.
     */
    public Theme(int _textColor, int _primary_shadow,
                 int _tabTextColor, int _secondary_shadow,
                 int _panelBackColor, int _panelBaseBackColor,
                 int _cmdColor, int _cmdShadow,
                 int _homeActionColor, int _homeActionShadow,
                 int _topPanelAlpha, int _midPanelAlpha, int _bottomPanelAlpha,
                 int _panelBgTemplateIDIndex,
                 int _contentBgTemplateIDIndex,
                 int _trimOverlayTemplateIDIndex,
                 int _trimModeIndex,
                 int _frameOverlayTemplateIDIndex,
                 int _cutOverlayTemplateIDIndex
    ) {
        textColor = _textColor;
        primary_shadow = _primary_shadow;
        tabTextColor = _tabTextColor;
        secondary_shadow = _secondary_shadow;
        panelBackColor = _panelBackColor;
        panelBaseBackColor = _panelBaseBackColor;
        cmdColor = _cmdColor;
        cmdShadow = _cmdShadow;
        homeActionColor = _homeActionColor;
        homeActionShadow = _homeActionShadow;
        topPanelAlpha = _topPanelAlpha;
        midPanelAlpha = _midPanelAlpha;
        bottomPanelAlpha = _bottomPanelAlpha;
        panelBgTemplateIDIndex = _panelBgTemplateIDIndex;
        contentBgTemplateIDIndex = _contentBgTemplateIDIndex;
        trimOverlayTemplateIDIndex = _trimOverlayTemplateIDIndex;
        trimModeIndex = _trimModeIndex;
        frameOverlayTemplateIDIndex = _frameOverlayTemplateIDIndex;
        cutOverlayTemplateIDIndex = _cutOverlayTemplateIDIndex;
    }
    /**
     * Parses the eight color strings with Color.parseColor, which throws IllegalArgumentException
     * for text it cannot read; both shadow values come in as ints.
     */
    public Theme(String _textColor, String _primary_shadow,
                 String _tabTextColor, String _secondary_shadow,
                 String _panelBackColor, String _panelBaseBackColor,
                 String _cmdColor, int _cmdShadow,
                 String _homeActionColor, int _homeActionShadow,
                 int _topPanelAlpha, int _midPanelAlpha, int _bottomPanelAlpha,
                 int _panelBgTemplateIDIndex,
                 int _contentBgTemplateIDIndex,
                 int _trimOverlayTemplateIDIndex,
                 int _trimModeIndex,
                 int _frameOverlayTemplateIDIndex,
                 int _cutOverlayTemplateIDIndex
    ) {
        textColor = Color.parseColor(_textColor);
        primary_shadow = Color.parseColor(_primary_shadow);
        tabTextColor = Color.parseColor(_tabTextColor);
        secondary_shadow = Color.parseColor(_secondary_shadow);
        panelBackColor = Color.parseColor(_panelBackColor);
        panelBaseBackColor = Color.parseColor(_panelBaseBackColor);
        cmdColor = Color.parseColor(_cmdColor);
        cmdShadow = _cmdShadow;
        homeActionShadow = _homeActionShadow;
        homeActionColor = Color.parseColor(_homeActionColor);
        topPanelAlpha = _topPanelAlpha;
        midPanelAlpha = _midPanelAlpha;
        bottomPanelAlpha = _bottomPanelAlpha;
        panelBgTemplateIDIndex = _panelBgTemplateIDIndex;
        contentBgTemplateIDIndex = _contentBgTemplateIDIndex;
        trimOverlayTemplateIDIndex = _trimOverlayTemplateIDIndex;
        trimModeIndex = _trimModeIndex;
        frameOverlayTemplateIDIndex = _frameOverlayTemplateIDIndex;
        cutOverlayTemplateIDIndex = _cutOverlayTemplateIDIndex;
    }

    /**
     * Drops the cached pack so the next getBgDrawable call repaints it; needed after changing any
     * field or to switch the left_pad orientation.
     */
    public void voidBgDrawables(){
        bgDrawables = null;
    }

    /**
     * Copies all nineteen settings but not the cached drawables, so the copy paints its own pack
     * on first use; null gives null.
     */
    public static Theme cloneFromTheme(Theme theme){
        if(theme==null)return null;
        return new Theme(theme.textColor, theme.primary_shadow,
                theme.tabTextColor, theme.secondary_shadow,
                theme.panelBackColor, theme.panelBaseBackColor,
                theme.cmdColor, theme.cmdShadow,
                theme.homeActionColor, theme.homeActionShadow,
                theme.topPanelAlpha, theme.midPanelAlpha, theme.bottomPanelAlpha,
                theme.panelBgTemplateIDIndex,
                theme.contentBgTemplateIDIndex,
                theme.trimOverlayTemplateIDIndex,
                theme.trimModeIndex,
                theme.frameOverlayTemplateIDIndex,
                theme.cutOverlayTemplateIDIndex);
    }

    /**
     * Cache of the five sliced parts, filled by generateFivePack and cleared by voidBgDrawables;
     * null means not yet painted.
     */
    private BitmapDrawable[] bgDrawables;

    /**
     * Returns a new bitmap of base's size and density holding base masked by cover's alpha: DST_IN
     * keeps base where cover is opaque, DST_OUT keeps it where cover is transparent. Cover is
     * drawn at the origin unscaled. Example: an opaque base pixel under a cover pixel of alpha 64
     * comes out with alpha about 64 when invert is false and about 191 when true.
     */
    public static Bitmap maskCut(Bitmap cover, Bitmap base, boolean invert) {
        Bitmap result;
        Paint paint = new Paint();
        // A separate mutable bitmap leaves both inputs unchanged and lets callers keep drawing on
        // the result.
        result = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
        result.setDensity(base.getDensity());
        Canvas mapCanvas = new Canvas(result);
        mapCanvas.drawBitmap(base, 0f, 0f, null);
        if (invert)
            paint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.DST_OUT));
        else
            paint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.DST_IN));
        mapCanvas.drawBitmap(cover, 0f, 0f, paint);
        return result;
    }

    /**
     * Produces a solid base_color shape cut from the cover's alpha, the size of the cover bitmap.
     * It sets the density of the cover's own bitmap to XXXHIGH, so the caller's drawable is
     * changed as a side effect.
     */
    public static BitmapDrawable maskCut(BitmapDrawable cover, int base_color, boolean invert) {
        Bitmap b1=cover.getBitmap();
        b1.setDensity(DisplayMetrics.DENSITY_XXXHIGH);
        int w1=b1.getWidth(),h1=b1.getHeight();
        Bitmap backb=Bitmap.createBitmap(w1,h1, Bitmap.Config.ARGB_8888);
        Canvas c2=new Canvas(backb);
        Paint p1=new Paint();
        p1.setColor(base_color);
        c2.drawRect(0,0,w1,h1,p1);
        backb.setDensity(DisplayMetrics.DENSITY_XXXHIGH);
        return new BitmapDrawable(maskCut(b1,backb,invert));
    }

    /**
     * Builds a two-tone shape: a copy of the cover shifted right and down by shadow_offset_pixel
     * and filled with overlay_base_color, then the unshifted shape in shadow_base_color drawn over
     * it; invert applies to both. Example with offset 4: a cover opaque at x 10 to 20 shows
     * overlay_base_color at x 21 to 24 beside shadow_base_color at 10 to 20. The shifted copy is
     * clipped at the right and bottom edges because the size is not enlarged.
     */
    public static BitmapDrawable maskCutShadow(BitmapDrawable cover, int shadow_base_color, int overlay_base_color, int shadow_offset_pixel, boolean invert) {
        Bitmap b1=cover.getBitmap();
        b1.setDensity(DisplayMetrics.DENSITY_XXXHIGH);
        int w1=b1.getWidth(),h1=b1.getHeight();
        Bitmap backb=Bitmap.createBitmap(w1,h1, Bitmap.Config.ARGB_8888);
        backb.setDensity(DisplayMetrics.DENSITY_XXXHIGH);
        Canvas c2=new Canvas(backb);
        Paint p1=new Paint();
        p1.setColor(shadow_base_color);
        c2.drawRect(0,0,w1,h1,p1);
        //make shadow
        Bitmap shadow=Bitmap.createBitmap(w1,h1,Bitmap.Config.ARGB_8888);
        Canvas shadowCanvas=new Canvas(shadow);
        // Shifting the cover before masking is what separates the lower layer from the top one;
        // with offset 0 the top layer hides it wherever it is opaque.
        shadowCanvas.drawBitmap(b1,shadow_offset_pixel,shadow_offset_pixel,null);
        //back canvas create overlay base
        Bitmap shadow_mask_bmp=Bitmap.createBitmap(w1,h1, Bitmap.Config.ARGB_8888);
        shadow_mask_bmp.setDensity(DisplayMetrics.DENSITY_XXXHIGH);
        Canvas shadow_mask_canvas=new Canvas(shadow_mask_bmp);
        Paint p10=new Paint();
        p10.setColor(overlay_base_color);
        shadow_mask_canvas.drawRect(0,0,w1,h1,p10);
        BitmapDrawable ret= new BitmapDrawable(maskCut(shadow,shadow_mask_bmp,invert));
        Bitmap final_bitmap=ret.getBitmap();
        // The masked bitmap is mutable, so the top layer is drawn straight into it and ret itself
        // is returned.
        Canvas final_canvas=new Canvas(final_bitmap);
        BitmapDrawable new_back = new BitmapDrawable(maskCut(b1, backb, invert));
        final_canvas.drawBitmap(new_back.getBitmap(), 0, 0, null);
        return ret;
    }

    /**
     * Rasterizes any drawable at width by height and the given density, then masks a solid
     * base_color with it as in the other overloads. setBounds leaves the cover drawable with these
     * bounds afterwards.
     */
    public static BitmapDrawable maskCut(android.graphics.drawable.Drawable cover, int width, int height, int density, int base_color, boolean invert) {
        Bitmap b1 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b1.setDensity(density);
        Canvas c1 = new Canvas(b1);
        cover.setBounds(0, 0, width, height);
        cover.draw(c1);

        Bitmap backb=Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
        Canvas c2=new Canvas(backb);
        Paint p1=new Paint();
        p1.setColor(base_color);
        c2.drawRect(0,0,width,height,p1);
        backb.setDensity(density);
        return new BitmapDrawable(maskCut(b1,backb,invert));
    }

    /**
     * Paints the theme into one 1080 by 1080 bitmap and slices it into the five cached parts.
     * Layer order matters: panel gradients, the faded background and the content image form the
     * panel layer, which the trim template then cuts; on a fresh canvas the trim-mode underlay
     * goes first, the panel layer over it, then the frame, and the cut template finally trims the
     * alpha of everything.
     */
    private void generateFivePack(Context cX, boolean left_pad) {
        // The array is assigned before painting, so if a later step throws, the field keeps an
        // array with null slots and getBgDrawable returns those nulls instead of repainting.
        bgDrawables=new BitmapDrawable[5];
        Bitmap back= Bitmap.createBitmap(1080,1080, Bitmap.Config.ARGB_8888);
        Paint drawPaint=new Paint();
        Canvas baseCanvas=new Canvas(back);
        // Keeps only the RGB of panelBackColor and replaces its alpha; every panel color below is
        // built the same way.
        int baseTopColor=Color.argb(topPanelAlpha,(panelBackColor>>16)&0xff,(panelBackColor>>8)&0xff,(panelBackColor)&0xff);
        // The alphas follow one linear ramp from topPanelAlpha at y 0 to bottomPanelAlpha at y
        // 1080: base1 is its value at y 108 (0.1 of the height) and base2 at y 886 (886/1080 is
        // about 0.8203704). Example: top 237, bottom 255 gives base1 = 238 and base2 = (int)(237 +
        // 14.77) = 251.
        int base1=(int)((bottomPanelAlpha-topPanelAlpha)*0.1f+topPanelAlpha);
        int baseDupTopColor=Color.argb(base1,(panelBackColor>>16)&0xff,(panelBackColor>>8)&0xff,(panelBackColor)&0xff);
        int base2=(int)((bottomPanelAlpha-topPanelAlpha)*0.8203704f+topPanelAlpha);
        int baseBottomColor=Color.argb(base2,(panelBackColor>>16)&0xff,(panelBackColor>>8)&0xff,(panelBackColor)&0xff);
        //draw large color base
        drawPaint.setShader(new LinearGradient(0,0,0,108,baseTopColor,baseDupTopColor, Shader.TileMode.REPEAT));
        baseCanvas.drawRect(new Rect(0,0,1080,108),drawPaint);
        // Left area below the band, down to y 886, continues the ramp in panelBackColor.
        drawPaint.setShader(new LinearGradient(0,108,0,886,baseDupTopColor,baseBottomColor, Shader.TileMode.REPEAT));
        baseCanvas.drawRect(new Rect(0,108,843,886),drawPaint);
        int baseTopColor2=Color.argb(base2,(panelBaseBackColor>>16)&0xff,(panelBaseBackColor>>8)&0xff,(panelBaseBackColor)&0xff);
        int baseBottomColor2=Color.argb(bottomPanelAlpha,(panelBaseBackColor>>16)&0xff,(panelBaseBackColor>>8)&0xff,(panelBaseBackColor)&0xff);
        // Bottom strip, full width, switches to panelBaseBackColor for the last stretch of the
        // ramp.
        drawPaint.setShader(new LinearGradient(0,886,0,1080,baseTopColor2,baseBottomColor2, Shader.TileMode.REPEAT));
        baseCanvas.drawRect(new Rect(0,886,1080,1080),drawPaint);
        int miniBaseTopColor=Color.argb(base1,(panelBaseBackColor>>16)&0xff,(panelBaseBackColor>>8)&0xff,(panelBaseBackColor)&0xff);
        int miniBaseBottomColor=Color.argb(base2,(panelBaseBackColor>>16)&0xff,(panelBaseBackColor>>8)&0xff,(panelBaseBackColor)&0xff);
        // Right column beside the left area uses panelBaseBackColor over the same y range, so
        // panel color and base color meet at x 843.
        drawPaint.setShader(new LinearGradient(843,108,843,886,miniBaseTopColor,miniBaseBottomColor, Shader.TileMode.REPEAT));
        baseCanvas.drawRect(new Rect(843,108,1080,886),drawPaint);

        //we need background?
        if(bgId[panelBgTemplateIDIndex] != -1) {
            // Any exception while loading or drawing the image is logged and the background layer
            // is left out.
            try {
                //draw background
                BitmapDrawable background_drawable;
                if(bgId[panelBgTemplateIDIndex] == -2){
                    //use custom bg from local file
                    String filePath = Worker.getCustomBgFullPathFileName(cX);
                    Bitmap lb = BitmapFactory.decodeFile(filePath);
                    background_drawable = new BitmapDrawable(lb);
                }else{
                    background_drawable = (BitmapDrawable) cX.getResources().getDrawableForDensity(bgId[panelBgTemplateIDIndex], DisplayMetrics.DENSITY_XXXHIGH);
                }
                Bitmap background_bitmap = background_drawable.getBitmap();
                Rect source_rect = new Rect(0, 0, background_bitmap.getWidth(), background_bitmap.getHeight());
                Rect destiny_rect = new Rect(0, 0, 1080, 1080);
                // Alpha the panel ramp reaches at the image's own pixel height, not at 1080: an
                // image 540 pixels tall with alphas 237 to 255 gives 237 + 0.5 × 18 = 246. The cap
                // at 255 matters for images taller than 1080, which push the value past
                // bottomPanelAlpha.
                int target_alpha = (int)(topPanelAlpha + background_bitmap.getHeight() * 1.0f / 1080.0f * (bottomPanelAlpha - topPanelAlpha));//initial gradient alpha, fix drawn background color
                int last_alpha = Math.min(255, target_alpha);
                int backgroundFadeTargetColor = Color.argb(last_alpha, 0, 0, 0);
                // Works on a copy so the resource or decoded bitmap itself is not altered.
                Bitmap iteratorMaskDest = Bitmap.createBitmap(background_bitmap.getWidth(),background_bitmap.getHeight(),Bitmap.Config.ARGB_8888);
                Canvas iteratorCanvas = new Canvas(iteratorMaskDest);
                iteratorCanvas.drawBitmap(background_bitmap, 0, 0, null);
                Paint maskPaint = new Paint();
                // DST_IN with a gradient keeps the image's colors and multiplies its alpha by the
                // gradient's alpha, fading it from topPanelAlpha at its top to last_alpha at its
                // bottom; the gradient's RGB has no effect.
                maskPaint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.DST_IN));
                Shader maskShader =new LinearGradient(0, 0, 0, background_bitmap.getHeight(), baseTopColor, backgroundFadeTargetColor, Shader.TileMode.CLAMP);
                maskPaint.setShader(maskShader);
                iteratorCanvas.drawRect(0,0,background_bitmap.getWidth(),background_bitmap.getHeight(), maskPaint);
                // Stretched to the full square and drawn over the panel gradients.
                baseCanvas.drawBitmap(iteratorMaskDest, source_rect, destiny_rect, null);
            } catch (Exception ex) {
                Worker.log(ex.getMessage());
            }
        }
        // Like the background, the lookup is outside the try while load and draw failures are only
        // logged.
        if(ctId[contentBgTemplateIDIndex] != -1) {
            try {
                //draw background
                BitmapDrawable background_drawable;
                background_drawable = (BitmapDrawable) cX.getResources().getDrawableForDensity(ctId[contentBgTemplateIDIndex], DisplayMetrics.DENSITY_XXXHIGH);
                Bitmap background_bitmap = background_drawable.getBitmap();
                Rect source_rect = new Rect(0, 0, background_bitmap.getWidth(), background_bitmap.getHeight());
                // The content image is stretched into the 778 by 843 area at the origin.
                Rect destiny_rect = new Rect(0, 0, 778, 843);
                baseCanvas.drawBitmap(background_drawable.getBitmap(), source_rect, destiny_rect, null);
            } catch (Exception ex) {
                Worker.log(ex.getMessage());
            }
        }

        if(tri[trimOverlayTemplateIDIndex] != -1) {
            //make trim color overlay
            Paint trimPaint = new Paint();
            // Keeps the panel layer only where the trim template is opaque; this load is not
            // inside a try, so a failure here propagates.
            trimPaint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.DST_IN));
            baseCanvas.drawBitmap(((BitmapDrawable) cX.getResources().getDrawableForDensity(tri[trimOverlayTemplateIDIndex], DisplayMetrics.DENSITY_XXXHIGH)).getBitmap(),0,0, trimPaint);
        }

        //final canvas , mix layers
        Bitmap finalBack= Bitmap.createBitmap(1080,1080, Bitmap.Config.ARGB_8888);
        Canvas finalCanvas=new Canvas(finalBack);

        // The trim underlay goes in first so that the panel layer drawn next covers it except
        // where the trim cut the panel away.
        if(tri[trimOverlayTemplateIDIndex] != -1) {
            //make trim color overlay
            if(trimmode[trimModeIndex] == 1) {
                //complicated route , inverse mode
                //step 1 make back dest
                Bitmap trimBackColor = Bitmap.createBitmap(1080, 1080, Bitmap.Config.ARGB_8888);
                Paint backPaint = new Paint();
                Canvas backCanvas = new Canvas(trimBackColor);
                // Same four regions and alpha ramp as the panel layer but with panelBackColor and
                // panelBaseBackColor swapped, so the trimmed-away areas show the other color.
                int trimBaseTopColor = Color.argb(topPanelAlpha, (panelBaseBackColor >> 16) & 0xff, (panelBaseBackColor >> 8) & 0xff, (panelBaseBackColor) & 0xff);
                int trimBaseDupTopColor = Color.argb(base1, (panelBaseBackColor >> 16) & 0xff, (panelBaseBackColor >> 8) & 0xff, (panelBaseBackColor) & 0xff);
                int trimBaseBottomColor = Color.argb(base2, (panelBaseBackColor >> 16) & 0xff, (panelBaseBackColor >> 8) & 0xff, (panelBaseBackColor) & 0xff);
                backPaint.setShader(new LinearGradient(0, 0, 0, 108, trimBaseTopColor, trimBaseDupTopColor, Shader.TileMode.REPEAT));
                backCanvas.drawRect(new Rect(0, 0, 1080, 108), backPaint);
                backPaint.setShader(new LinearGradient(0, 108, 0, 886, trimBaseDupTopColor, trimBaseBottomColor, Shader.TileMode.REPEAT));
                backCanvas.drawRect(new Rect(0, 108, 843, 886), backPaint);
                int trimBaseTopColor2 = Color.argb(base2, (panelBackColor >> 16) & 0xff, (panelBackColor >> 8) & 0xff, (panelBackColor) & 0xff);
                int trimBaseBottomColor2 = Color.argb(bottomPanelAlpha, (panelBackColor >> 16) & 0xff, (panelBackColor >> 8) & 0xff, (panelBackColor) & 0xff);
                backPaint.setShader(new LinearGradient(0, 886, 0, 1080, trimBaseTopColor2, trimBaseBottomColor2, Shader.TileMode.REPEAT));
                backCanvas.drawRect(new Rect(0, 886, 1080, 1080), backPaint);
                int miniBaseTopColor3 = Color.argb(base1, (panelBackColor >> 16) & 0xff, (panelBackColor >> 8) & 0xff, (panelBackColor) & 0xff);
                int miniBaseBottomColor2 = Color.argb(base2, (panelBackColor >> 16) & 0xff, (panelBackColor >> 8) & 0xff, (panelBackColor) & 0xff);
                backPaint.setShader(new LinearGradient(843, 108, 843, 886, miniBaseTopColor3, miniBaseBottomColor2, Shader.TileMode.REPEAT));
                backCanvas.drawRect(new Rect(843, 108, 1080, 886), backPaint);

                //step 2 drawn mask cut
                Paint cutPaint = new Paint();
                // DST_OUT removes this underlay where the trim is opaque, the reverse of the
                // DST_IN applied to the panel layer, so the two layers fit together instead of
                // stacking.
                cutPaint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.DST_OUT));
                backCanvas.drawBitmap(((BitmapDrawable) cX.getResources().getDrawableForDensity(tri[trimOverlayTemplateIDIndex], DisplayMetrics.DENSITY_XXXHIGH)).getBitmap(), 0, 0, cutPaint);

                //step 3 final drawn back with mask
                finalCanvas.drawBitmap(trimBackColor, 0, 0, null);
            }else{
                //simple route , only filter alpha color

                Paint trimOverlayPainter = new Paint();
                // One gradient over the whole square from panelBackColor at topPanelAlpha to
                // panelBaseBackColor at bottomPanelAlpha; this branch also runs when trimModeIndex
                // is 0, whose table entry is -1.
                trimOverlayPainter.setShader(new LinearGradient(0, 0, 0, 1080, baseTopColor, baseBottomColor2, Shader.TileMode.REPEAT));
                finalCanvas.drawRect(new Rect(0, 0, 1080, 1080), trimOverlayPainter);
            }
        }

        // The panel layer is drawn over any underlay with normal blending.
        finalCanvas.drawBitmap(back,0,0,null);

        if(fra[frameOverlayTemplateIDIndex] != -1) {
            //draw frame
            try {
                BitmapDrawable background_drawable;
                background_drawable = (BitmapDrawable) cX.getResources().getDrawableForDensity(fra[frameOverlayTemplateIDIndex], DisplayMetrics.DENSITY_XXXHIGH);
                Bitmap background_bitmap = background_drawable.getBitmap();
                Rect source_rect = new Rect(0, 0, background_bitmap.getWidth(), background_bitmap.getHeight());
                Rect destiny_rect = new Rect(0, 0, 1080, 1080);
                // The frame is stretched over the full square on top of everything drawn so far.
                finalCanvas.drawBitmap(background_drawable.getBitmap(), source_rect, destiny_rect, null);
            } catch (Exception ex) {
                Worker.log(ex.getMessage());
            }
        }

        if(cut[cutOverlayTemplateIDIndex] != -1) {
            Paint cutPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The cut template's alpha is applied to the whole finished image, making every panel
            // transparent where the template is; like the trim, it is loaded outside a try.
            cutPaint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.DST_IN));
            finalCanvas.drawBitmap(((BitmapDrawable) cX.getResources().getDrawableForDensity(cut[cutOverlayTemplateIDIndex], DisplayMetrics.DENSITY_XXXHIGH)).getBitmap(), 0, 0, cutPaint);
        }

        //crop the 1080 x 1080 image into five parts
        //"top"
        BitmapDrawable bd=new BitmapDrawable(Bitmap.createBitmap(finalBack,0,0,1080,(int)(1080*0.1d)));
        bgDrawables[0]=bd;

        //"main"
        bd=new BitmapDrawable(Bitmap.createBitmap(finalBack,0,(int)(1080*0.1d),(int)(1080*0.78d),(int)(1080*0.72d)));
        bgDrawables[1]=bd;

        //"bottom"
        int xx=(int)(1080*0.78d);
        bd=new BitmapDrawable(Bitmap.createBitmap(finalBack,0,(int)(1080*0.82d),xx,(int)(1080*0.18d)));
        bgDrawables[2]=bd;

        //"cornerdraw"
        bd=new BitmapDrawable(Bitmap.createBitmap(finalBack,xx,(int)(1080*0.82d),(int)(1080*0.22d),(int)(1080*0.18d)));
        bgDrawables[3]=bd;

        //"sidelist"
        bd=new BitmapDrawable(Bitmap.createBitmap(finalBack,xx,(int)(1080*0.1d),(int)(1080*0.22d),(int)(1080*0.72d)));
        bgDrawables[4]=bd;


        //mirror all parts but the top one
        if(left_pad){
            bgDrawables[1]=flip(bgDrawables[1]);
            bgDrawables[2]=flip(bgDrawables[2]);
            bgDrawables[3]=flip(bgDrawables[3]);
            bgDrawables[4]=flip(bgDrawables[4]);
        }
    }

    /**
     * Mirrors horizontally: a -1 x scale followed by a shift by the width maps each x to width
     * minus x. Null gives null, and the mirrored copy carries the default 160 dpi density.
     */
    private static BitmapDrawable flip(BitmapDrawable bd) {
        if(bd==null)return null;
        Matrix m = new Matrix();
        m.preScale(-1,1);
        m.postTranslate(bd.getBitmap().getWidth(), 0);
        Bitmap dst = Bitmap.createBitmap(bd.getBitmap(), 0, 0, bd.getBitmap().getWidth(), bd.getBitmap().getHeight(), m, false);
        dst.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        return new BitmapDrawable(dst);
    }

    /**
     * Returns part bgNo (0 top, 1 main, 2 bottom, 3 corner, 4 side list), or null outside 0 to 4.
     * The pack is painted on first use only, on the calling thread with resources from cX, and
     * left_pad counts only for that paint.
     */
    public BitmapDrawable getBgDrawable(Context cX, int bgNo, boolean left_pad) {
        if(bgNo<0||bgNo>4)return null;
        if(bgDrawables==null){
            generateFivePack(cX, left_pad);
        }
        // The pack always has five slots, so this check passes for every bgNo that got past the
        // range test.
        if(bgDrawables.length>=(bgNo+1)){
            return  bgDrawables[bgNo];
        }
        return null;
    }

    /**
     * Joins the nineteen fields with g in constructor order; decimal ints never contain g, so
     * fromPrefString's split recovers each one, negative colors included.
     */
    public String toPrefString() {
        return textColor+ "g" + primary_shadow+ "g" + tabTextColor+ "g" + secondary_shadow+ "g" + panelBackColor + "g" + panelBaseBackColor + "g" + cmdColor+ "g" + cmdShadow+ "g" + homeActionColor+ "g" + homeActionShadow+ "g" + topPanelAlpha+ "g" + midPanelAlpha + "g" + bottomPanelAlpha + "g" + panelBgTemplateIDIndex + "g" + contentBgTemplateIDIndex + "g" + trimOverlayTemplateIDIndex + "g" + trimModeIndex + "g" + frameOverlayTemplateIDIndex + "g" + cutOverlayTemplateIDIndex;
    }

    /**
     * Returns null for any malformed input: fewer than nineteen parts, a part that is not an int,
     * or a null string. Parts past the nineteenth are ignored, and the indexes are not
     * range-checked here.
     */
    public static Theme fromPrefString(String pref) {
        try {
            String[] parts = pref.split("g");
            return new Theme(
                    Integer.parseInt(parts[0]),
                    Integer.parseInt(parts[1]),
                    Integer.parseInt(parts[2]),
                    Integer.parseInt(parts[3]),
                    Integer.parseInt(parts[4]),
                    Integer.parseInt(parts[5]),
                    Integer.parseInt(parts[6]),
                    Integer.parseInt(parts[7]),
                    Integer.parseInt(parts[8]),
                    Integer.parseInt(parts[9]),
                    Integer.parseInt(parts[10]),
                    Integer.parseInt(parts[11]),
                    Integer.parseInt(parts[12]),
                    Integer.parseInt(parts[13]),
                    Integer.parseInt(parts[14]),
                    Integer.parseInt(parts[15]),
                    Integer.parseInt(parts[16]),
                    Integer.parseInt(parts[17]),
                    Integer.parseInt(parts[18])
            );
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True when any of the nineteen settings differ; cached drawables are not compared. The single
     * | evaluates every comparison, and either argument being null throws NullPointerException.
     */
    public static boolean isDifferent(Theme theme1, Theme theme2) {
        if((theme1.textColor!=theme2.textColor)|(theme1.primary_shadow!=theme2.primary_shadow)
                |(theme1.tabTextColor!=theme2.tabTextColor)|(theme1.secondary_shadow!=theme2.secondary_shadow)
                |(theme1.panelBackColor!=theme2.panelBackColor)|(theme1.panelBaseBackColor!=theme2.panelBaseBackColor)
                |(theme1.cmdColor!=theme2.cmdColor)|(theme1.cmdShadow!=theme2.cmdShadow)
                |(theme1.homeActionColor!=theme2.homeActionColor)|(theme1.homeActionShadow!=theme2.homeActionShadow)
                |(theme1.topPanelAlpha!=theme2.topPanelAlpha)|(theme1.midPanelAlpha!=theme2.midPanelAlpha)
                |(theme1.bottomPanelAlpha!=theme2.bottomPanelAlpha)|(theme1.panelBgTemplateIDIndex!=theme2.panelBgTemplateIDIndex)
                |(theme1.contentBgTemplateIDIndex!=theme2.contentBgTemplateIDIndex)|(theme1.trimOverlayTemplateIDIndex!=theme2.trimOverlayTemplateIDIndex)
                |(theme1.trimModeIndex!=theme2.trimModeIndex)|(theme1.frameOverlayTemplateIDIndex!=theme2.frameOverlayTemplateIDIndex)
                |(theme1.cutOverlayTemplateIDIndex!=theme2.cutOverlayTemplateIDIndex))return true;
        else return false;
    }

}
