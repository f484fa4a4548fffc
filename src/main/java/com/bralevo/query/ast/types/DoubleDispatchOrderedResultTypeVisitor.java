/*
 * Picks behavior from the concrete classes of two result types at once, using two rounds of the
 * visitor pattern. dispatch calls accept on the first type with the second as context. The
 * matching visit method builds an inner visitor that captures the first type and has the second
 * type accept it, which lands in one of sixteen abstract hooks named first kind, then second kind.
 * Order matters: dispatch(a, b) and dispatch(b, a) reach different hooks, such as baseNull and
 * nullBase.
 */
package com.bralevo.query.ast.types;

public abstract class DoubleDispatchOrderedResultTypeVisitor<R> implements ResultTypeVisitor<ResultType, R> {
  /**
   * Example: dispatch(base, NullResultType.INSTANCE) calls base.accept, reaching
   * visit(BaseResultType, context), whose inner visitor is accepted by the null type and calls
   * baseNull(base).
   */
  public R dispatch(ResultType a, ResultType b) {
    return a.accept(this, b);
  }
  /**
   * outerType is final so the anonymous inner visitor can capture it; the inner visits ignore
   * their own Void context parameter.
   */
  public R visit(final BaseResultType outerType, ResultType context) {
    ResultTypeVisitor<Void, R> visitor = new ResultTypeVisitor<Void, R>() {
      public R visit(BaseResultType innerType, Void context) {
        return baseBase(outerType, innerType);
      }

      public R visit(NullResultType innerType, Void context) {
        return baseNull(outerType);
      }

      public R visit(InputParameterResultType innerType, Void context) {
        return baseInput(outerType, innerType);
      }

      public R visit(CompositeResultType innerType, Void context) {
        return baseComposite(outerType, innerType);
      }
    };
    return context.accept(visitor, null);
  }

  /**
   * Nothing is captured here because the null type has a single shared instance, so the hooks
   * involving it leave it out as a parameter.
   */
  public R visit(NullResultType outerType, ResultType context) {
    ResultTypeVisitor<Void, R> visitor = new ResultTypeVisitor<Void, R>() {
      public R visit(BaseResultType innerType, Void context) {
        return nullBase(innerType);
      }

      public R visit(NullResultType innerType, Void context) {
        return nullNull();
      }

      public R visit(InputParameterResultType innerType, Void context) {
        return nullInput(innerType);
      }

      public R visit(CompositeResultType innerType, Void context) {
        return nullComposite(innerType);
      }
    };
    return context.accept(visitor, null);
  }

  /**
   * Same scheme as the base case, with the input parameter type as the first argument of each
   * hook.
   */
  public R visit(final InputParameterResultType outerType, ResultType context) {
    ResultTypeVisitor<Void, R> visitor = new ResultTypeVisitor<Void, R>() {
      public R visit(BaseResultType innerType, Void context) {
        return inputBase(outerType, innerType);
      }

      public R visit(NullResultType innerType, Void context) {
        return inputNull(outerType);
      }

      public R visit(InputParameterResultType innerType, Void context) {
        return inputInput(outerType, innerType);
      }

      public R visit(CompositeResultType innerType, Void context) {
        return inputComposite(outerType, innerType);
      }
    };
    return context.accept(visitor, null);
  }

  /**
   * Same scheme again, with the composite type first.
   */
  public R visit(final CompositeResultType outerType, ResultType context) {
    ResultTypeVisitor<Void, R> visitor = new ResultTypeVisitor<Void, R>() {
      public R visit(BaseResultType innerType, Void context) {
        return compositeBase(outerType, innerType);
      }

      public R visit(NullResultType innerType, Void context) {
        return compositeNull(outerType);
      }

      public R visit(InputParameterResultType innerType, Void context) {
        return compositeInput(outerType, innerType);
      }

      public R visit(CompositeResultType innerType, Void context) {
        return compositeComposite(outerType, innerType);
      }
    };
    return context.accept(visitor, null);
  }

  /**
   * In each hook name the first word is the kind of dispatch's first argument and the second word
   * the kind of its second; a null type is never passed as an argument.
   */
  protected abstract R baseBase(BaseResultType outer, BaseResultType inner);

  protected abstract R baseNull(BaseResultType outer);

  protected abstract R baseInput(BaseResultType outer, InputParameterResultType inner);

  protected abstract R baseComposite(BaseResultType outer, CompositeResultType inner);

  protected abstract R nullBase(BaseResultType inner);

  protected abstract R nullNull();

  protected abstract R nullInput(InputParameterResultType inner);

  protected abstract R nullComposite(CompositeResultType inner);

  protected abstract R inputBase(InputParameterResultType outer, BaseResultType inner);

  protected abstract R inputNull(InputParameterResultType outer);

  protected abstract R inputInput(InputParameterResultType outer, InputParameterResultType inner);

  protected abstract R inputComposite(InputParameterResultType outer, CompositeResultType inner);

  protected abstract R compositeBase(CompositeResultType outer, BaseResultType inner);

  protected abstract R compositeNull(CompositeResultType outer);

  protected abstract R compositeInput(CompositeResultType outer, InputParameterResultType inner);

  protected abstract R compositeComposite(CompositeResultType outer, CompositeResultType inner);


}
