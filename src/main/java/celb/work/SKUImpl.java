package celb.work;

import com.yyxx.buin.activity.MyMainActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * An ad network's implementation: one AdTypeImpl registered per ad type, all on the current game
 * screen.
 */
public abstract class SKUImpl {
    public String name;
    public ADMasterType adMasterType;
    public final Map<ADType, Adpos.AdTypeImpl> registeredAdImpl = new HashMap<>();
    protected SKUPlayerAcitvity mAct = MyMainActivity.sInstance;
}
