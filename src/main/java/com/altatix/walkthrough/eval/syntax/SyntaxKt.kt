package com.altatix.walkthrough.eval.syntax
