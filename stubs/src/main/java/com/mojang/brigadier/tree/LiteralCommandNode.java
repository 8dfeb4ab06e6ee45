/* Stand-in for Brigadier's LiteralCommandNode. */
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;

import java.util.Map;
import java.util.function.Predicate;

/**
 * Unlike Brigadier's getter-based node class.
 */
public record LiteralCommandNode<S>(String literal, Predicate<S> requirement, Command<S> command,
                                    Map<String, LiteralCommandNode<S>> children) {}
