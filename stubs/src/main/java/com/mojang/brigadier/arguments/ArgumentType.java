// Stand-in for the host's API (com.mojang.brigadier.arguments.ArgumentType): parses one whitespace-free token.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    T parse(String token) throws CommandSyntaxException;
}
