(define (problem courier-1) (:domain courier)
  (:objects a b - place x - parcel)
  (:init (at-courier a) (at x a))
  (:goal (and (at x b))))
