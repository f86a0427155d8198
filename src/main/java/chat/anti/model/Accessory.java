/*
 * Describes one accessory by image, id and slot name. The constructor derives a fixed price from a
 * table keyed by slot and id, and a numeric slot type from the slot name. equals, hashCode and
 * toString use only image, id and slot, which stays consistent because price and slot type follow
 * from slot and id.
 */
package chat.anti.model;

import android.graphics.Bitmap;

import kotlin.jvm.internal.Intrinsics;

public final class Accessory {
    /**
     * Set only in the constructor; it stays 0 unless the slot name is one of the three handled
     * there.
     */
    private int slotType;
    private final int price;

    public final String getId() {
        return accessoryId;
    }

    public final String getSlot() {
        return slot;
    }

    public final int getSlotType() {
        return slotType;
    }

    public final int getPrice() {
        return price;
    }

    /**
     * Any key not in the table, such as an unknown slot or id, returns 0; some keys share a price,
     * e.g. acc_hat_3 to acc_hat_5 all give 10000.
     */
    private final int priceOf(String key){
        switch(key){
            case "acc_mouth_1" : return 2500;
            case "acc_mouth_2" : return 2500;
            case "acc_mouth_3" : return 5000;
            case "acc_mouth_4" : return 5000;
            case "acc_mouth_5" : return 25000;
            case "acc_mouth_6" : return 35000;
            case "acc_mouth_7" : return 50000;
            case "acc_mouth_8" : return 100000;
            case "acc_mouth_9" : return 250000;

            case "acc_eyes_1" : return 2500;
            case "acc_eyes_2" : return 5000;
            case "acc_eyes_3" : return 7500;
            case "acc_eyes_4" : return 10000;
            case "acc_eyes_5" : return 15000;
            case "acc_eyes_6" : return 25000;
            case "acc_eyes_7" : return 35000;
            case "acc_eyes_8" : return 50000;
            case "acc_eyes_9" : return 50000;
            case "acc_eyes_10" : return 50000;
            case "acc_eyes_11" : return 75000;
            case "acc_eyes_12" : return 100000;
            case "acc_eyes_13" : return 125000;
            case "acc_eyes_14" : return 250000;

            case "acc_hat_1" : return 2500;
            case "acc_hat_2" : return 5000;
            case "acc_hat_3" : return 10000;
            case "acc_hat_4" : return 10000;
            case "acc_hat_5" : return 10000;
            case "acc_hat_6" : return 25000;
            case "acc_hat_7" : return 50000;
            case "acc_hat_8" : return 500000;
        }
        return 0;
    }

    private Bitmap image;
    private String accessoryId;
    private String slot;

    public Accessory(Bitmap image, String id, String slot){
        this.image = image;
        this.accessoryId = id;
        this.slot = slot;
        // Key example: slot "acc_eyes" and id "4" give "acc_eyes_4" and a price of 10000; a null
        // slot or id becomes the text "null", matches nothing and gives 0.
        this.price = priceOf(this.slot + "_" + this.accessoryId);

        this.slotType = 0;
        // A switch on a null String would throw, so this guard makes a null slot, like an unknown
        // one, leave slotType at 0.
        if (this.slot != null) {
            switch(this.slot){
                case "acc_hat": this.slotType = 2; break;
                case "acc_eyes": this.slotType = 1; break;
                case "acc_mouth": this.slotType = 3; break;
            }
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof Accessory) {
                Accessory accesoryObject = (Accessory) other;

                // areEqual compares null-safely, so fields that are null in both objects count as
                // equal.
                if (Intrinsics.areEqual(this.image, accesoryObject.image) && Intrinsics.areEqual(this.accessoryId, accesoryObject.accessoryId) && Intrinsics.areEqual(this.slot, accesoryObject.slot)) {
                    return true;
                } else {
                    return false;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        Bitmap image = this.image;
        // Combines the three hashes as (image * 31 + id) * 31 + slot, using 0 for each null field.
        int imageHash = (image != null ? image.hashCode() : 0) * 31;
        String id = this.accessoryId;
        int idHash = ((id != null ? id.hashCode() : 0) + imageHash) * 31;
        String slot = this.slot;
        return idHash + (slot != null ? slot.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "AccesorieObject(image=" + this.image + ", id=" + this.accessoryId + ", slot=" + this.slot + ")";
    }
}
