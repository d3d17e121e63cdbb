/*
 * Immutable bundle of video playback settings that a Builder assembles and that can cross Android
 * component boundaries as a Parcelable. The parcel constructor and writeToParcel must handle the
 * fields in exactly the same order and with the same encoding, because the parcel holds no field
 * names. The aspect ratio travels as its int value and is turned back into an enum through
 * AspectRatio.from. Each boolean travels as one byte.
 */
package com.renratia.video;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoPlayerProperties implements Parcelable {
    /**
     * Android uses this to rebuild instances from a parcel. It only delegates to the protected
     * parcel constructor.
     */
    public static final Creator<VideoPlayerProperties> CREATOR = new Creator<VideoPlayerProperties>() {
        public VideoPlayerProperties createFromParcel(Parcel parcel) {
            return new VideoPlayerProperties(parcel);
        }

        public VideoPlayerProperties[] newArray(int size) {
            return new VideoPlayerProperties[size];
        }
    };
    public final String movieUri;
    public final int startPos;
    /**
     * Colour components. Builder starts each one at 1.0, and no range is checked anywhere.
     */
    public final float red;
    public final float green;
    public final float blue;
    public final float alpha;
    public final AspectRatio aspectRatio;
    public final boolean isAbsolutePath;
    public final boolean showCloseButton;
    public final boolean closeOnClick;
    public final boolean showUi;
    public final boolean closeOnFinish;
    public final boolean removeIntroOverview;

    /**
     * Reads the fields back in the order writeToParcel wrote them. Reading them in any other order
     * would silently put values in the wrong fields.
     */
    protected VideoPlayerProperties(Parcel parcel) {
        this.movieUri = parcel.readString();
        this.startPos = parcel.readInt();
        this.red = parcel.readFloat();
        this.green = parcel.readFloat();
        this.blue = parcel.readFloat();
        this.alpha = parcel.readFloat();
        // An int that matches no constant comes back as ASPECT_FIT instead of failing.
        this.aspectRatio = AspectRatio.from(parcel.readInt());
        // Any non-zero byte counts as true, which matches the 1/0 bytes that writeToParcel writes.
        this.isAbsolutePath = parcel.readByte() != 0;
        this.showCloseButton = parcel.readByte() != 0;
        this.closeOnClick = parcel.readByte() != 0;
        this.showUi = parcel.readByte() != 0;
        this.closeOnFinish = parcel.readByte() != 0;
        this.removeIntroOverview = parcel.readByte() != 0;
    }

    /**
     * Copies every builder field as it is, so later changes to the builder do not affect this
     * instance.
     */
    private VideoPlayerProperties(Builder builder) {
        this.movieUri = builder.movieUri;
        this.startPos = builder.startPos;
        this.blue = builder.blue;
        this.green = builder.green;
        this.red = builder.red;
        this.alpha = builder.alpha;
        this.aspectRatio = builder.aspectRatio;
        this.isAbsolutePath = builder.isAbsolutePath;
        this.showCloseButton = builder.showCloseButton;
        this.showUi = builder.showUi;
        this.closeOnClick = builder.closeOnClick;
        this.closeOnFinish = builder.closeOnFinish;
        this.removeIntroOverview = builder.removeIntroOverview;
    }

    /**
     * Returns 0 because no file descriptors are written to the parcel.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * The aspect ratio appears under the label aspectFit, the same name as the Builder setter.
     */
    public String toString() {
        return "VideoPlayerProperties{movieUri='" + this.movieUri + '\'' + ", startPos=" + this.startPos + ", red=" + this.red + ", green=" + this.green + ", blue=" + this.blue + ", alpha=" + this.alpha + ", aspectFit=" + this.aspectRatio + ", isAbsolutePath=" + this.isAbsolutePath + ", showCloseButton=" + this.showCloseButton + ", closeOnClick=" + this.closeOnClick + ", showUi=" + this.showUi + ", closeOnFinish=" + this.closeOnFinish + ", removeIntroOverview=" + this.removeIntroOverview + '}';
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.movieUri);
        parcel.writeInt(this.startPos);
        parcel.writeFloat(this.red);
        parcel.writeFloat(this.green);
        parcel.writeFloat(this.blue);
        parcel.writeFloat(this.alpha);
        // Stores the enum's own value (1, 2 or 3), not its ordinal.
        parcel.writeInt(this.aspectRatio.getValue());
        parcel.writeByte((byte) (this.isAbsolutePath ? 1 : 0));
        parcel.writeByte((byte) (this.showCloseButton ? 1 : 0));
        parcel.writeByte((byte) (this.closeOnClick ? 1 : 0));
        parcel.writeByte((byte) (this.showUi ? 1 : 0));
        parcel.writeByte((byte) (this.closeOnFinish ? 1 : 0));
        parcel.writeByte((byte) (this.removeIntroOverview ? 1 : 0));
    }

    /**
     * Each constant has a fixed int code that is used both in parcels and in Builder.aspectFit.
     */
    public enum AspectRatio {
        ASPECT_FIT(1),
        ASPECT_FILL(2),
        FILL(3);

        private final int value;

        AspectRatio(int value) {
            this.value = value;
        }

        /**
         * Searches the constants one by one for a matching code. For example, 2 gives ASPECT_FILL,
         * while 0 or 7 give the fallback ASPECT_FIT.
         */
        public static AspectRatio from(int value) {
            AspectRatio[] ratios = values();
            int count = ratios.length;

            for (int index = 0; index < count; ++index) {
                AspectRatio ratio = ratios[index];
                if (ratio.getValue() == value) {
                    return ratio;
                }
            }

            return ASPECT_FIT;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * Defaults are full colour and alpha of 1.0, ASPECT_FIT, start position 0 and every flag
     * false. Only the URI must be supplied.
     */
    public static class Builder {
        private final String movieUri;
        private boolean isAbsolutePath = false;
        private float red = 1.0F;
        private float green = 1.0F;
        private float blue = 1.0F;
        private float alpha = 1.0F;
        private AspectRatio aspectRatio;
        private int startPos;
        private boolean showUi;
        private boolean showCloseButton;
        private boolean closeOnClick;
        private boolean closeOnFinish;
        private boolean removeIntroOverview;

        public Builder(String movieUri) {
            this.aspectRatio = AspectRatio.ASPECT_FIT;
            this.startPos = 0;
            this.showUi = false;
            this.showCloseButton = false;
            this.closeOnClick = false;
            this.closeOnFinish = false;
            this.removeIntroOverview = false;
            this.movieUri = movieUri;
        }

        public Builder alpha(float alpha) {
            this.alpha = alpha;
            return this;
        }

        /**
         * Takes the raw int code, not an enum value, so an unknown code quietly becomes
         * ASPECT_FIT.
         */
        public Builder aspectFit(int aspect) {
            this.aspectRatio = AspectRatio.from(aspect);
            return this;
        }

        public Builder blue(float blue) {
            this.blue = blue;
            return this;
        }

        /**
         * Every call creates a new instance from the builder's current values, so one builder can
         * produce several variants.
         */
        public VideoPlayerProperties build() {
            return new VideoPlayerProperties(this);
        }

        public Builder closeOnClick(boolean closeOnClick) {
            this.closeOnClick = closeOnClick;
            return this;
        }

        public Builder closeOnFinish(boolean closeOnFinish) {
            this.closeOnFinish = closeOnFinish;
            return this;
        }

        public Builder green(float green) {
            this.green = green;
            return this;
        }

        public Builder isAbsolutePath(boolean isAbsolutePath) {
            this.isAbsolutePath = isAbsolutePath;
            return this;
        }

        public Builder red(float red) {
            this.red = red;
            return this;
        }

        public Builder removeIntroOverview(boolean removeIntroOverview) {
            this.removeIntroOverview = removeIntroOverview;
            return this;
        }

        public Builder showCloseButton(boolean showCloseButton) {
            this.showCloseButton = showCloseButton;
            return this;
        }

        public Builder showUi(boolean showUi) {
            this.showUi = showUi;
            return this;
        }

        public Builder startPos(int startPos) {
            this.startPos = startPos;
            return this;
        }
    }
}
