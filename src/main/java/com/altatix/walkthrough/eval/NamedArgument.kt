package com.altatix.walkthrough.eval

import com.altatix.sourceparser.SyntaxNode

/** A call argument. [positional] marks an argument given by position rather than by name. */
class NamedArgument(val name: String, val value: SyntaxNode, val positional: Boolean)
