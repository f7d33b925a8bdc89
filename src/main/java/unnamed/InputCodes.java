package unnamed;

/** Mesh bank index (high byte of a mesh key) to resource index. */
public interface InputCodes
{
    /**
     * Banks 0, 2 and 4 load resource 70; banks 1 and 3 load 71.
     */
    short[] meshBankResources = {70, 71, 70, 71, 70};
}
