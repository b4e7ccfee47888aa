// Stand-in for Minecraft's chat Component: text with appended parts, shown as plain text, so a style changes nothing.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;

public class Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();

    private Component(String text) {
        this.text = text;
    }

    public static Component literal(String text) {
        return new Component(text);
    }

    public Component withStyle(ChatFormatting format) {
        return this;
    }

    public Component append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public String getString() {
        StringBuilder joined = new StringBuilder(text);
        for (Component sibling : siblings) joined.append(sibling.getString());
        return joined.toString();
    }
}
