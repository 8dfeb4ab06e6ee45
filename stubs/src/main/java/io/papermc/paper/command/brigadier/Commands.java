/* Stand-in for Paper's Commands registrar: holds the registered Brigadier nodes and runs typed lines. */
package io.papermc.paper.command.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.command.CommandSender;

public final class Commands {

    private final Map<String, LiteralCommandNode<CommandSourceStack>> roots = new LinkedHashMap<>();

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }

    public void register(LiteralCommandNode<CommandSourceStack> node) {
        roots.put(node.literal(), node);
    }

    /** Runs a line word by word down the nodes; false when a word matches no node the sender may use. */
    public boolean dispatch(CommandSender sender, String line) {
        CommandSourceStack source = () -> sender;
        Map<String, LiteralCommandNode<CommandSourceStack>> next = roots;
        LiteralCommandNode<CommandSourceStack> node = null;
        for (String word : line.trim().split(" +")) {
            node = next.get(word);
            if (node == null || !node.requirement().test(source)) return false;
            next = node.children();
        }
        if (node.command() == null) return false;
        node.command().run(() -> source);
        return true;
    }
}
