// Stand-in for Brigadier's CommandDispatcher: keeps the registered command tree and runs typed lines through it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> commands = new HashMap<>();

    public void register(LiteralArgumentBuilder<S> command) {
        commands.put(command.literal, command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        String[] words = input.trim().split(" +");
        LiteralArgumentBuilder<S> literal = commands.get(words[0]);
        if (literal == null) throw new CommandSyntaxException("Unknown command: " + words[0]);
        if (words.length > 2 || words.length == 2 && literal.arguments.isEmpty()) {
            throw new CommandSyntaxException("Incorrect argument for command: " + input);
        }

        // The command of the node where the words end runs, with the argument parsed from its word.
        Map<String, Object> arguments = new HashMap<>();
        Command<S> command = literal.command;
        if (words.length == 2) {
            RequiredArgumentBuilder<S, ?> argument = literal.arguments.get(0);
            arguments.put(argument.name, argument.type.parse(words[1]));
            command = argument.command;
        }
        if (command == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return command.run(new CommandContext<>(source, arguments));
    }
}
