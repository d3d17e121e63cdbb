package celb.work;

/** The kinds of ad the layer shows; Inline is the interstitial. */
public enum ADType {
    Banner, Inline, Native, RewardedVideo
}
