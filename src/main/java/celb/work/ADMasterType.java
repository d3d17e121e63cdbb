package celb.work;

/** The ad network family an SKU implementation belongs to. */
public enum ADMasterType {
    M4399
}
