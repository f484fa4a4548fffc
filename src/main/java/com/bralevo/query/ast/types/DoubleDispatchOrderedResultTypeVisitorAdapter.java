/*
 * Gives each of the sixteen hooks a body that forwards both types, in dispatch order, to a single
 * defaultAction, so a subclass overrides only the pairs it treats specially. Hooks that take no
 * null argument pass NullResultType.INSTANCE in its place, so defaultAction always receives two
 * types.
 */
package com.bralevo.query.ast.types;

public abstract class DoubleDispatchOrderedResultTypeVisitorAdapter<R> extends DoubleDispatchOrderedResultTypeVisitor<R> {
  protected R baseBase(BaseResultType a, BaseResultType b) {
    return defaultAction(a, b);
  }

  protected R baseNull(BaseResultType base) {
    // Example: dispatch(base, NullResultType.INSTANCE) lands here and becomes defaultAction(base,
    // NullResultType.INSTANCE), keeping the original order.
    return defaultAction(base, NullResultType.INSTANCE);
  }

  protected R baseInput(BaseResultType base, InputParameterResultType input) {
    return defaultAction(base, input);
  }

  protected R baseComposite(BaseResultType base, CompositeResultType comp) {
    return defaultAction(base, comp);
  }

  /**
   * The null instance goes first here because the null type was the first argument to dispatch.
   */
  protected R nullBase(BaseResultType base) {
    return defaultAction(NullResultType.INSTANCE, base);
  }

  protected R nullNull() {
    return defaultAction(NullResultType.INSTANCE, NullResultType.INSTANCE);
  }

  protected R nullInput(InputParameterResultType input) {
    return defaultAction(NullResultType.INSTANCE, input);
  }

  protected R nullComposite(CompositeResultType comp) {
    return defaultAction(NullResultType.INSTANCE, comp);
  }

  protected R inputBase(InputParameterResultType input, BaseResultType base) {
    return defaultAction(input, base);
  }

  protected R inputNull(InputParameterResultType input) {
    return defaultAction(input, NullResultType.INSTANCE);
  }

  protected R inputInput(InputParameterResultType a, InputParameterResultType b) {
    return defaultAction(a, b);
  }

  protected R inputComposite(InputParameterResultType input, CompositeResultType comp) {
    return defaultAction(input, comp);
  }

  protected R compositeBase(CompositeResultType comp, BaseResultType base) {
    return defaultAction(comp, base);
  }

  protected R compositeNull(CompositeResultType comp) {
    return defaultAction(comp, NullResultType.INSTANCE);
  }

  protected R compositeInput(CompositeResultType comp, InputParameterResultType input) {
    return defaultAction(comp, input);
  }

  protected R compositeComposite(CompositeResultType a, CompositeResultType b) {
    return defaultAction(a, b);
  }

  /**
   * Receives the pair in the same order as dispatch(first, second); it is the only method a
   * subclass must supply.
   */
  protected abstract R defaultAction(ResultType first, ResultType second);
}
