// Stand-in for the Paper API (org.bukkit.inventory.RecipeChoice).
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.bukkit.Material;

public interface RecipeChoice extends Predicate<ItemStack>, Cloneable {

    RecipeChoice clone();

    @Override
    boolean test(ItemStack itemStack);

    /** Any stack of one of the materials. */
    class MaterialChoice implements RecipeChoice {
        private List<Material> choices;

        public MaterialChoice(Material... choices) {
            this(Arrays.asList(choices));
        }

        /**
         * Null or air entries are accepted here, while Paper's MaterialChoice rejects both with
         * IllegalArgumentException.
         */
        public MaterialChoice(List<Material> choices) {
            if (choices == null || choices.isEmpty()) throw new IllegalArgumentException("Must have at least one choice");
            this.choices = new ArrayList<>(choices);
        }

        @Override
        public boolean test(ItemStack t) {
            return t != null && choices.contains(t.getType());
        }

        public List<Material> getChoices() {
            return Collections.unmodifiableList(choices);
        }

        @Override
        public MaterialChoice clone() {
            try {
                MaterialChoice clone = (MaterialChoice) super.clone();
                clone.choices = new ArrayList<>(choices);
                return clone;
            } catch (CloneNotSupportedException ex) {
                throw new AssertionError(ex);
            }
        }
    }

    /** A stack similar to one of the given stacks. */
    class ExactChoice implements RecipeChoice {
        private List<ItemStack> choices;

        /**
         * Null entries and air stacks pass here, while Paper's ExactChoice rejects them with
         * IllegalArgumentException.
         */
        public ExactChoice(List<ItemStack> choices) {
            if (choices == null || choices.isEmpty()) throw new IllegalArgumentException("Must have at least one choice");
            this.choices = new ArrayList<>(choices);
        }

        public List<ItemStack> getChoices() {
            return Collections.unmodifiableList(choices);
        }

        @Override
        public boolean test(ItemStack t) {
            for (ItemStack match : choices) {
                if (match.isSimilar(t)) return true;
            }
            return false;
        }

        @Override
        public ExactChoice clone() {
            try {
                ExactChoice clone = (ExactChoice) super.clone();
                clone.choices = new ArrayList<>(choices);
                return clone;
            } catch (CloneNotSupportedException ex) {
                throw new AssertionError(ex);
            }
        }
    }
}
