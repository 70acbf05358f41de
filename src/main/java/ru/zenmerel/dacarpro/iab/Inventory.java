package ru.zenmerel.dacarpro.iab;

import java.util.ArrayList;
import java.util.List;

/**
 * The SKUs the user owns, as the store's getPurchases lists them.
 */
public class Inventory {

    private List<String> mOwnedSkus = new ArrayList<>();

    Inventory(List<String> ownedSkus) {
        if (ownedSkus != null)
            mOwnedSkus.addAll(ownedSkus);
    }

    public List<String> getAllOwnedSkus() {
        return new ArrayList<>(mOwnedSkus);
    }
}
