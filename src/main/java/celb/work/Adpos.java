package celb.work;

/** Ad positions: the implementations of each ad type. */
public class Adpos {
    /** One ad type of an ad network, shown on the game screen. */
    public abstract static class AdTypeImpl {
        protected final String TAG = getClass().getSimpleName();
        /** The parameter of the latest show call, handed to the game with the reward. */
        protected static String rewardParam2 = "";
        protected SKUPlayerAcitvity mAct;

        public AdTypeImpl(SKUPlayerAcitvity act) {
            mAct = act;
        }

        public abstract ADType getADType();

        public abstract void init();

        public abstract boolean isReady();

        public abstract void show(String source, String param2);

        public abstract void hidden();
    }
}
