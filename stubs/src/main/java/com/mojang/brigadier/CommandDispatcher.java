// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Holds the command tree; parses a command line along it (as Brigadier does) and runs the command reached. */
public class CommandDispatcher<S> {
    /** Minecraft's text for Brigadier's unknown-command error. */
    public static final String UNKNOWN_COMMAND = "Unknown or incomplete command, see below for error";
    public static final String UNKNOWN_ARGUMENT = "Incorrect argument for command";

    private final CommandNode<S> root = new LiteralCommandNode<>("", null, s -> true);

    /** One way of reading the line: nodes passed, argument values, the last command, where reading stopped. */
    private record Parse<S>(int nodes, Map<String, Object> arguments, Command<S> command, StringReader reader,
                            Map<CommandNode<S>, CommandSyntaxException> errors) {
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public CommandNode<S> getRoot() { return root; }

    /** Parses and runs one command line (no leading slash); its result, or an error for an unknown or incomplete command or a bad argument. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> parse = parseNodes(root, new StringReader(input), source, new Parse<>(0, Map.of(), null, null, Map.of()));
        StringReader reader = parse.reader();
        if (reader.canRead()) {
            if (parse.errors().size() == 1) throw parse.errors().values().iterator().next();
            throw new CommandSyntaxException(parse.nodes() == 0 ? UNKNOWN_COMMAND : UNKNOWN_ARGUMENT, input, reader.getCursor());
        }
        if (parse.command() == null) throw new CommandSyntaxException(UNKNOWN_COMMAND, input, reader.getCursor());
        // Runs the reached command once with one context, whereas Brigadier's execute also follows
        // redirects and forks and reports each result to a result consumer.
        return parse.command().run(new CommandContext<>(source, input, parse.arguments()));
    }

    private Parse<S> parseNodes(CommandNode<S> node, StringReader original, S source, Parse<S> soFar) {
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<Parse<S>> potentials = new ArrayList<>();
        int cursor = original.getCursor();
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(source)) continue;
            StringReader reader = new StringReader(original);
            Map<String, Object> arguments = new LinkedHashMap<>(soFar.arguments());
            try {
                Object value = child.parse(reader);
                if (child instanceof ArgumentCommandNode) arguments.put(child.getName(), value);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data",
                            reader.getString(), reader.getCursor());
                }
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            Parse<S> here = new Parse<>(soFar.nodes() + 1, arguments, child.getCommand(), reader, Map.of());
            // Goes down to the children only when two more characters remain, whereas Brigadier
            // needs just one for a child that redirects; this stub has no redirects.
            if (reader.canRead(2)) {
                reader.skip();
                potentials.add(parseNodes(child, reader, source, here));
            } else {
                potentials.add(here);
            }
        }
        if (!potentials.isEmpty()) {
            potentials.sort(Comparator.comparing((Parse<S> p) -> p.reader().canRead()).thenComparing(p -> !p.errors().isEmpty()));
            return potentials.get(0);
        }
        StringReader at = new StringReader(original);
        at.setCursor(cursor);
        return new Parse<>(soFar.nodes(), soFar.arguments(), soFar.command(), at, errors);
    }
}
