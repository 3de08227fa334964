package com.altatix.sourceparser

/** The function form of [SyntaxNode.isComment]. */
fun SyntaxNode.isComment(): Boolean = isComment
