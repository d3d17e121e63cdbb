package celb.work;

import com.renratia.activity.RenraTiaGameActivity;

/** The game screen as the ad layer sees it: ads are shown over it. */
public class SKUPlayerAcitvity extends RenraTiaGameActivity {
}
