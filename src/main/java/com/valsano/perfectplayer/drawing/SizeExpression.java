/*
 * Computes a length from a tree of expressions. Each node holds a base value, optionally scaled by
 * the canvas aspect ratio according to its mode, plus or minus the results of child expressions
 * held as terms. With valid canvas dimensions the scaling applies throughout the tree; with
 * missing dimensions every mode is ignored and the raw base values are summed. add and subtract
 * change the expression in place and return it for chaining.
 */
package com.valsano.perfectplayer.drawing;

import android.graphics.Canvas;

import java.util.ArrayList;

public class SizeExpression
{
    private int mode;
    private float baseValue;
    private ArrayList<Term> terms = null;

    /* operator 1 adds the operand, operator 2 subtracts it, any other is ignored */
    private class Term
    {
        private SizeExpression operand;
        private int operator;

        public Term(SizeExpression operand, int operator)
        {
            this.operand = operand;
            this.operator = operator;
        }
    }

    /**
     * Mode 1 takes the value unscaled. The operand-less term with operator 0 adds nothing.
     */
    public SizeExpression(float pixels)
    {
        this(null, 0, pixels, 1);
    }

    public SizeExpression(float factor, int direction)
    {
        this(null, 0, factor, direction);
    }

    /**
     * Wraps another expression as its only added term, with a base of 0.
     */
    public SizeExpression(SizeExpression expression)
    {
        this(expression, 1, 0, 1);
    }

    /**
     * Gives the factor plus whatever the wrapped expression computes.
     */
    public SizeExpression(SizeExpression expression, float factor)
    {
        this(expression, 1, factor, 1);
    }

    private SizeExpression(SizeExpression expression, int operator, float value, int direction)
    {
        terms = new ArrayList<>();
        terms.add(new Term(expression, operator));
        baseValue = value;
        mode = direction;
    }

    public float compute(int maxWidth, int maxHeight)
    {
        // Without usable dimensions the aspect scaling is skipped, and children are also computed
        // with (0, 0).
        if (maxWidth <= 0 || maxHeight <= 0)
        {
            if (terms != null)
            {
                float size = baseValue;
                for (Term term : terms)
                    switch (term.operator)
                    {
                        case 1:
                            size += term.operand.compute(0, 0);
                            break;
                        case 2:
                            size -= term.operand.compute(0, 0);
                            break;
                    }
                return size;
            }
            return baseValue;
        }

        float size;

        /* mode 2 scales by the width-to-height ratio, mode 3 by the height-to-width ratio */
        switch (baseValue != 0 ? mode : 1)
        {
            case 3:
                size = baseValue * maxHeight / maxWidth;
                break;
            case 2:
                size = baseValue * maxWidth / maxHeight;
                break;
            default:
                size = baseValue;
                break;
        }
        if (terms != null)
            for (Term term : terms)
                switch (term.operator)
                {
                    case 1:
                        size += term.operand.compute(maxWidth, maxHeight);
                        break;
                    case 2:
                        size -= term.operand.compute(maxWidth, maxHeight);
                        break;
                }
        return size;
    }

    /**
     * A null or zero-sized canvas falls back to the unscaled computation.
     */
    public float measure(Canvas canvas)
    {
        return canvas != null && canvas.getWidth() > 0 && canvas.getHeight() > 0 ? compute(canvas.getWidth(),
            canvas.getHeight()) : compute(0, 0);
    }

    /**
     * Stores a reference to the operand, so later changes to it show up in this expression's
     * result.
     */
    public SizeExpression add(SizeExpression expression)
    {
        if (terms == null)
            terms = new ArrayList<>();
        terms.add(new Term(expression, 1));
        return this;
    }

    public SizeExpression subtract(SizeExpression expression)
    {
        if (terms == null)
            terms = new ArrayList<>();
        terms.add(new Term(expression, 2));
        return this;
    }
}
