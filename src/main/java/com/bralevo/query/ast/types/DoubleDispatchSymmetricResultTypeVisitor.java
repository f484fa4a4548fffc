/*
 * Makes the order of two types irrelevant by routing each mixed pair to the hook for the opposite
 * order. Subclasses then implement ten hooks instead of sixteen: the four same-kind hooks and one
 * for each unordered mixed pair.
 */
package com.bralevo.query.ast.types;

public abstract class DoubleDispatchSymmetricResultTypeVisitor<R> extends DoubleDispatchOrderedResultTypeVisitor<R> {
  @Override
  protected R nullBase(BaseResultType base) {
    // Example: dispatch(NullResultType.INSTANCE, base) reaches nullBase, which calls
    // baseNull(base), the same hook as dispatch(base, NullResultType.INSTANCE).
    return baseNull(base);
  }

  @Override
  protected R inputBase(InputParameterResultType input, BaseResultType base) {
    return baseInput(base, input);
  }

  @Override
  protected R inputNull(InputParameterResultType input) {
    return nullInput(input);
  }

  @Override
  protected R compositeBase(CompositeResultType comp, BaseResultType base) {
    return baseComposite(base, comp);
  }

  @Override
  protected R compositeNull(CompositeResultType comp) {
    return nullComposite(comp);
  }

  @Override
  protected R compositeInput(CompositeResultType comp, InputParameterResultType input) {
    return inputComposite(input, comp);
  }
}
